/*
 * Unlocks paid content through SMS or HTTP billing. It is configured from application descriptor
 * properties and a bundled profile table, where each line holds 16 semicolon-terminated fields:
 * id, region, carriers, currency format, billing type, price, alias, URL, language, price point
 * and support number. init loads that configuration through loadJadConfig, derives the region
 * list, restores the persisted flags and request code, and then tries to pick the region and
 * carrier automatically; setRegion and setCarrier let the caller choose when it cannot.
 * sendRequest builds and sends the purchase for a price point, and getStatus is polled to turn the
 * shared static flags, the pending HTTP request and resultCode into a status number. Persistent
 * state lives in one-record stores named by rmsKeys, and reset clears initialized, so init must
 * run again before the next sendRequest has any effect.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import com.solsatra.android.wrapper.AndroidWrapper;
import javax.microedition.midlet.MIDlet;
import javax.microedition.recordstore.RecordStore;

/**
 * Every field and method is static, so all callers share one billing session.
 */
public final class IapBilling
{

    /**
     * Supplies getAppProperty to getProperty, so it must be assigned, as init and isSupported do,
     * before any descriptor property is read.
     */
    private static MIDlet midlet = null;
    /**
     * Both price-point fields are set together in sendRequest; sentPricePoint is the one persisted
     * under rmsKeys[2] once a request goes out.
     */
    static int sentPricePoint = -1;
    static int pricePoint = -1;
    private static String language = "";
    private static boolean initialized = false;
    /**
     * Rows of 16 profile fields; sendRequest replaces this array with testProfiles when a test
     * mode is active.
     */
    private static String profiles[][] = null;
    private static boolean profilesLoaded = false;
    /**
     * Parallel to profiles: entry i holds the carrier entries split from column 3 of profile i by
     * parseCarriers.
     */
    private static Vector carrierLists[] = null;
    private static String testProfiles[][] = null;
    /**
     * Index into regions chosen automatically from the SMSC address or by setRegion; -1 means no
     * region is known yet.
     */
    private static int regionIndex = -1;
    private static int carrierIndex = -1;
    private static String carrierNames[] = null;
    private static int selectedRegion = -1;
    /**
     * Rows of [region name, region code] built by getProfilesRegions; the code is empty when a
     * region string has no parenthesised part.
     */
    private static String regions[][] = null;
    private static String regionNames[] = null;
    private static String gameCode = null;
    private static String phoneModel = null;
    private static String urlCode = null;
    /**
     * "1" or "2" selects a test mode in getTestMode; any other value means normal operation.
     */
    private static String testFlag = "";
    private static String testProfileA = "";
    private static String testProfileB = "";
    /**
     * Space-separated tokens accumulated by appendSmsContent; cleared at the start of each SMS
     * request.
     */
    private static String smsContent = "";
    /**
     * Request code kept in memory and under rmsKeys[1]; verifyCode compares user input against a
     * value derived from it.
     */
    private static String code = "";
    /**
     * Index into profiles of the profile used for the current request, or -1 when none is chosen.
     */
    private static int currentProfile = -1;

    /**
     * Record store names used by index: 0 is the SMS-stored flag, 1 the request code, 2 the sent
     * price point, 3 the valid profile list and 4 the redeem flag.
     */
    public static final String rmsKeys[]={"rmsSMS","rmsCode","rmsPackageId","rmsAvailableProfiles","rmsRedeemUnlocked"};
    private static boolean smsSent = false;
    private static boolean smsStored = false;
    private static boolean smsThreadRunning = false;
    private static boolean redeemUnlocked = false;

    private static String IAPversion = "PaySMS.IAP.Version: 108";

    /**
     * When "1", billing type, URL, alias, profile id and price come from descriptor properties and
     * the profile table is bypassed; loadJadConfig resets it to "0" when the override is
     * incomplete.
     */
    private static String overrideFlag = "";

    private static String statusMessage = "";

    private static String profileId = "";
    private static String alias = "";
    private static String price = "";
    private static String billingUrl = "";
    private static String billingType = "";
    private static String contentId1 = "";
    private static String contentId2 = "";

    private static String profilesPath = "/IAP_profiles";
    /**
     * Integer indices into profiles that fit the chosen region and carrier; persisted as "i;j;"
     * under rmsKeys[3] and restored by loadValidProfiles.
     */
    private static Vector currentValidProfiles = null;


    private static Timer timer = null;

    public static javax.a.a.c displayHandle = null;
    public static boolean ready = false;
    public static boolean verbose = false;

    private static String debugNumber = null;
    private static String debugMnc = null;

    /**
     * Set from the system SMSC property and overridden by IAP-DebugSMSCenter; getProfilesRegions
     * matches it against region codes.
     */
    private static String smscAddress = null;


    /**
     * Profile ids treated as test profiles by isTestProfile; loadJadConfig takes the first two of
     * the matching array as testProfileA and testProfileB.
     */
    private static final String testIdsType1[] = { "933", "933" };
    private static final String testIdsType2[] = { "5023", "5025", "5005" };

    /**
     * Yields "" instead of null when no code is stored, so callers can test with equals("").
     */
    private static String loadCode()
    {
        String result = rmsLoad(IapBilling.rmsKeys[1]);
        if (result == null)
            result = "";

        return result;
    }

    /**
     * Restores the persisted profile list, for example "3;7;" becomes [3, 7], and returns false
     * with currentValidProfiles untouched when nothing is stored.
     */
    private static boolean loadValidProfiles()
    {
        boolean result = false;
        String validProfilesText = rmsLoad(IapBilling.rmsKeys[3]);
        if(validProfilesText != null && validProfilesText.length() != 0)
        {
            Vector v = new Vector();
            int currentPos = 0;
            int splitPos = validProfilesText.indexOf(";");
            // Only tokens followed by ';' are read, so text after the last separator is ignored; a
            // non-numeric token makes Integer.parseInt throw.
            for (; splitPos != -1; splitPos = validProfilesText.indexOf(";", currentPos))
            {
                String temp = validProfilesText.substring(currentPos, splitPos);
                v.addElement(new Integer(Integer.parseInt(temp)));
                currentPos = splitPos + 1;
            }

            currentValidProfiles = v;
            result = true;
        }
        return result;
    }

    /**
     * Produces a four-digit string in the range 1000 to 9998 by folding a random int into a small
     * range and raising values below 1000.
     */
    private static String generateCode()
    {
        Random r = new Random();
        // nextInt() % 9999 lies in -9998..9998, and abs brings it to 0..9998.
        int newCode = Math.abs(r.nextInt() % 9999);
        // Adds 1000 until the value has four digits: 37 becomes 1037 and 0 becomes 1000, while
        // values already at or above 1000 stay unchanged.
        while (newCode < 1000)
            newCode += 1000;

        return String.valueOf(newCode);
    }

    /**
     * The class argument is not consulted; the lookup is delegated entirely to
     * AndroidWrapper.openResource by path.
     */
    public static final InputStream openResource(Class class1, String s)
    {
        InputStream inputstream = AndroidWrapper.openResource(s);
        return inputstream;

    }

    static Timer setTimer(Timer mytimer)
    {
        timer = mytimer;
        return mytimer;
    }

    /**
     * Chooses a profile and send method for price point pp, then either composes an SMS and hands
     * it to SmsSendThread, or starts an HttpBillingRequest; outcomes reach callers through
     * resultCode and getStatus.
     */
    public static void sendRequest(int pp)
    {
        (new StringBuilder()).append("PaySMS.sendRequest: start (PricePoint:").append(pp).append(")");
        BillingLog.debug();
        pricePoint = pp;
        sentPricePoint = pp;
        String sendMethod = "";

        // With the override active, the method comes straight from IAP-BillingType and no profile
        // is selected.
        if(overrideFlag.equals("1"))
        {
            sendMethod = billingType;
        } else
        {
            if(getTestMode() != 0)
            {
                // Test mode swaps the live profile table for the test rows, and this swap lasts
                // beyond the current request.
                profiles = testProfiles;
                if(getTestMode() == 1)
                    sendMethod = "SMS";
                else
                if(getTestMode() == 2)
                    sendMethod = "HTTP";
                // Price point 1 picks the row with testProfileA and price point 2 the row with
                // testProfileB; in test mode 1 both ids are equal, so both price points resolve to
                // the same row.
                for(int i = 0; i < profiles.length; i++)
                    if((pp == 1 && profiles[i][0].equals(testProfileA)) || (pp == 2 && profiles[i][0].equals(testProfileB)))
                    {
                        currentProfile = i;
                        break;
                    }

            } else
            {
                (new StringBuilder()).append("PaySMS.sendRequest: currentValidProfiles: ").append(currentValidProfiles != null ? (new StringBuilder()).append("Size: ").append(currentValidProfiles.size()).toString() : "null");
                BillingLog.debug();
                // Takes the first valid profile whose column 14 equals pp; if none matches,
                // currentProfile keeps whatever value it already held.
                for(int i = 0; i < currentValidProfiles.size(); i++)
                {
                    int tempProfileId = ((Integer)currentValidProfiles.elementAt(i)).intValue();
                    if(Integer.parseInt(profiles[tempProfileId][14]) == pp)
                    {
                        currentProfile = tempProfileId;
                        break;
                    }
                }
                // Column 6 of the chosen profile names the billing method, "SMS" or "HTTP".
                sendMethod = profiles[currentProfile][6];
            }
            (new StringBuilder()).append("PaySMS.sendRequest: currentProfile: ").append(currentProfile);
            BillingLog.debug();
            if(currentProfile != -1)
            {
                (new StringBuilder()).append("PaySMS.sendRequest: Id: ").append(profiles[currentProfile][0]).append(" Billing: ").append(profiles[currentProfile][6]).append(" Region: ").append(profiles[currentProfile][2]).append(" Carrier: ").append(profiles[currentProfile][3]).append(" Pricepoint: ").append(profiles[currentProfile][14]);
                BillingLog.debug();
            }
        }
        // Nothing is sent unless init has run since the last reset.
        if(initialized)
        {
            if(sendMethod.equals("SMS"))
            {
                BillingLog.debug();
                // smsSent is raised before sending, and the persisted SMS flag goes back to "0"
                // until a send is confirmed; getStatus reads both.
                smsSent = true;
                smsStored = false;
                rmsSave(rmsKeys[0], "0");
                smsContent = "";
                // The override alias comes from a per-price-point property, for example
                // IAP-Alias-PP2 for price point 2.
                if(overrideFlag.equals("1"))
                {
                    alias = getProperty((new StringBuilder()).append("IAP-Alias-PP").append(pricePoint).toString());
                } else
                {
                    alias = "";
                }
                // The alias is the first token of the message; without one, profile column 10 is
                // used when non-empty, and otherwise the message starts with "INAPP".
                if(!alias.equals(""))
                {
                    appendSmsContent(alias);
                } else
                if(currentProfile != -1 && !profiles[currentProfile][10].equals(""))
                    appendSmsContent(profiles[currentProfile][10]);

                // Fixed tokens follow, so a message reads "<alias> INAPP V009 <game> <code>
                // <model> <profile id> <language> 1 <content> <url code> " with a trailing space.
                appendSmsContent("INAPP");
                appendSmsContent("V009");
                appendSmsContent(gameCode);
                appendSmsContent(code);
                appendSmsContent(phoneModel);
                if(overrideFlag.equals("1"))
                {
                    profileId = getProperty((new StringBuilder()).append("IAP-ProfileID-PP").append(pricePoint).toString());
                } else
                {
                    profileId = "";
                }
                // A profile id is mandatory; if neither the property nor a selected profile
                // supplies one, the request stops with resultCode 7 after smsSent has already been
                // set.
                if(!profileId.equals(""))
                {
                    appendSmsContent(profileId);
                } else
                if(currentProfile != -1)
                {
                    appendSmsContent(profiles[currentProfile][0]);
                } else
                {
                    BillingLog.debug();
                    resultCode = 7;
                    return;
                }
                // The language given to init wins; otherwise profile column 13 is used, with "EN"
                // as the last fallback.
                if(!language.equals(""))
                {
                    appendSmsContent(language);
                } else
                if(currentProfile != -1)
                {
                    appendSmsContent(profiles[currentProfile][13]);
                } else
                {
                    appendSmsContent("EN");
                }
                appendSmsContent("1");
                // Price point 1 maps to IAP-ContentID-1 and every other value maps to
                // IAP-ContentID-2.
                String content = pricePoint != 1 ? contentId2 : contentId1;
                if(!content.equals(""))
                {
                    appendSmsContent(content);
                    appendSmsContent(urlCode);
                    (new StringBuilder()).append("PaySMS.sendSMS: smsContent: ").append(smsContent);
                    BillingLog.debug();
                    // Class.forName throws when the class is absent, and the catch below logs it,
                    // so on a device the code falls through to the send thread.
                    try
                    {
                        // on the emulator the SMS counts as sent right away
                        if(Class.forName("emulator.GLEmulator") != null)
                        {
                            smsStored = true;
                            rmsSave(rmsKeys[0], "1");
                            rmsSave(rmsKeys[1], code);
                            rmsSave(rmsKeys[2], String.valueOf(sentPricePoint));
                            // In override mode, or without a profile, the valid profile list is
                            // not written to the store.
                            if(!overrideFlag.equals("1") && currentProfile != -1)
                                storeProfileId(currentValidProfiles);
                            return;
                        }
                    }
                    catch(Throwable throwable)
                    {
                        (new StringBuilder()).append("PaySMS.sendSMS: Exception: ").append(throwable.toString());
                        BillingLog.error();
                    }
                    // The running flag makes getStatus report 1 until resetSmsThread clears it.
                    smsThreadRunning = true;
                    (new SmsSendThread()).start();
                } else
                {
                    BillingLog.debug();
                    // A missing content id gives -2 and leaves smsSent set.
                    resultCode = -2;
                }
            } else
            if(sendMethod.equals("HTTP"))
            {
                BillingLog.debug();
                // A fresh request object replaces any earlier one; getStatus polls whichever
                // object is current.
                httpRequest = new HttpBillingRequest();
                String url;
                String pId;
                if(overrideFlag.equals("1"))
                {
                    url = billingUrl;
                    pId = getProperty((new StringBuilder()).append("IAP-ProfileID-PP").append(pricePoint).toString());
                    profileId = pId;
                } else
                {
                    // Without a selected profile there is neither URL nor id, so the request fails
                    // with resultCode 7.
                    if(currentProfile == -1)
                    {
                        resultCode = 7;
                        return;
                    }
                    url = profiles[currentProfile][11];
                    pId = profiles[currentProfile][0];
                }
                // An empty URL or profile id gives resultCode 4 and nothing is sent.
                if(url.equals("") || pId.equals(""))
                {
                    resultCode = 4;
                } else
                {
                    (new StringBuilder()).append("PaySMS.sendHTTP: URL = ").append(url);
                    BillingLog.debug();
                    if(!url.startsWith("http://"))
                        url = (new StringBuilder()).append("http://").append(url).toString();
                    if(!url.endsWith("?"))
                        url = (new StringBuilder()).append(url).append("?").toString();
                    String content = pricePoint != 1 ? contentId2 : contentId1;
                    if(content.equals(""))
                    {
                        BillingLog.debug();
                        resultCode = -2;
                    } else
                    {
                        // The code and price point are persisted when the request is started,
                        // before its result is known; httpState 1 makes getStatus poll it.
                        httpRequest.send(url, content, pId, gameCode, code, urlCode);
                        rmsSave(rmsKeys[1], code);
                        rmsSave(rmsKeys[2], String.valueOf(sentPricePoint));
                        if(!overrideFlag.equals("1"))
                            storeProfileId(currentValidProfiles);
                        httpState = 1;
                    }
                }
            } else
            {
                // Any other method string sends nothing and leaves resultCode unchanged.
                BillingLog.debug();
            }
        }
    }

    /**
     * Order matters here: loadJadConfig fills profiles and smscAddress, which getProfilesRegions
     * needs before the persisted flags, the code and the region and carrier detection are
     * processed.
     */
    public static void init(String lang)
    {
        BillingLog.debug();
        language = lang;
        MIDlet currentMidlet = BillingLog.midlet;
        BillingLog.debug();
        midlet = currentMidlet;
        resultCode = 0;
        // Kept non-null so the size checks in getStatus and sendRequest have a list to read before
        // any carrier is chosen.
        if(currentValidProfiles == null)
            currentValidProfiles = new Vector();
        loadJadConfig();
        BillingLog.init();
        regions = getProfilesRegions();
        smsStored = readSmsFlag();
        redeemUnlocked = readRedeemFlag();
        // The stored code is reused across restarts; a new code is generated and persisted only
        // when the store holds none, which is the case after reset.
        if((code = loadCode()).equals(""))
        {
            BillingLog.debug();
            code = generateCode();
            rmsSave(rmsKeys[1], code);
        }
        initialized = true;
        if(IAPversion != null)
            IAPversion = (new StringBuilder()).append(IAPversion).append("").toString();
        BillingLog.debug();
        // A persisted profile list skips detection entirely; otherwise the region is detected
        // first and the carrier only when a region was found.
        if(!loadValidProfiles() && getTestMode() == 0)
        {
            BillingLog.debug();
            if(profilesLoaded && detectRegion())
                detectCarrier();
        }
    }

    /**
     * Keeps exactly one record per store: record 1 is overwritten when present and added
     * otherwise, using the platform default encoding that rmsLoad also uses.
     */
    public static void rmsSave(String key, String data)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(key, true);
            byte asData[] = data.getBytes();
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, asData, 0, asData.length);
            else
                rs.addRecord(asData, 0, asData.length);
        }
        catch(Exception e)
        {
            (new StringBuilder()).append("PaySMS.rmsSave: Exception: ").append(e.toString());
            BillingLog.error();
        }
        if(rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception e)
            {
                (new StringBuilder()).append("PaySMS.rmsSave: Exception: ").append(e.toString());
                BillingLog.error();
            }
    }

    static void storeProfileIds(Vector validprofiles)
    {
        storeProfileId(validprofiles);
    }

    /**
     * Reloads the descriptor configuration and reports support when a test mode is active, when
     * exactly one profile exists, or when there are exactly two profiles and the two strings built
     * below are equal.
     */
    public static boolean isSupported()
    {
        midlet = BillingLog.midlet;
        if(loadJadConfig())
        {
            if(getTestMode() != 0)
                return true;
            else
                if(profiles.length == 1)
                    return true;
                else
                    if(profiles.length == 2)
                    {
                        // Each string concatenates a region column with a carrier column.
                        String profileone = profiles[0][2] + profiles[0][3];
                        String profiletwo = profiles[1][2] + profiles[0][3];
                        if(profileone.equals(profiletwo))
                            return true;
                    }
        }
        return false;
    }

    static boolean setSmsStored(boolean value)
    {
        smsStored = value;
        return value;
    }

    /**
     * Splits each profile line into 16 fields and keeps only rows whose id appears in
     * profiles_ids, sorting them into test rows and live rows.
     */
    private static boolean loadProfileConfiguration(String profiles_name[], String profiles_ids[], String profiles_args[])
    {
        boolean valid = false;
        BillingLog.debug();
        if(profiles_args == null)
        {
            // A missing profile file gives resultCode 8 and no profiles.
            resultCode = 8;
        } else
        {
            for(int i = 0; i < profiles_args.length; i++)
            {
                (new StringBuilder()).append("PaySMS.loadProfileConfiguration: profilesArgs[").append(i).append("]: ").append(profiles_args[i]);
                BillingLog.debug();
            }

            int profilesFiltered[] = new int[profiles_args.length];
            String profilesAux[][] = new String[profiles_args.length][16];
            int testProfiles[] = new int[profiles_args.length];
            int validCount = 0;
            int testCount = 0;
            for(int i = 0; i < profiles_args.length; i++)
            {
                int currentPos = 0;
                // Each of the 16 fields must be terminated by ';'; with fewer separators indexOf
                // returns -1 and substring throws.
                for(int j = 0; j < 16; j++)
                {
                    int splitPos = profiles_args[i].indexOf(";", currentPos);
                    String temp = profiles_args[i].substring(currentPos, splitPos);
                    profilesAux[i][j] = temp;
                    currentPos = splitPos + 1;
                }

                // A matching live id is nulled in profiles_ids, so a second row with the same id
                // is not accepted again; test ids are not nulled, so every repeated test row is
                // kept.
                for(int k = 0; k < profiles_ids.length; k++)
                    if(profiles_ids[k] != null && profiles_ids[k].length() != 0 && profilesAux[i][0].equals(profiles_ids[k]))
                    {
                        if(isTestProfile(profilesAux[i][0]))
                        {
                            testProfiles[testCount++] = i;
                        } else
                        {
                            profilesFiltered[validCount++] = i;
                            profiles_ids[k] = null;
                        }
                        break;
                    }

            }

            // Arrays are sized to the counts actually found, so the oversized scratch arrays are
            // dropped.
            if(testCount != 0)
            {
                IapBilling.testProfiles = new String[testCount][];
                for(int i = 0; i < IapBilling.testProfiles.length; i++)
                    IapBilling.testProfiles[i] = profilesAux[testProfiles[i]];

            }
            // profiles and carrierLists are replaced only when at least one live profile matched;
            // a table holding only test rows returns false.
            if(validCount != 0)
            {
                profiles = new String[validCount][];
                for(int i = 0; i < profiles.length; i++)
                    IapBilling.profiles[i] = profilesAux[profilesFiltered[i]];

                parseCarriers();
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Removes repeats while keeping the first occurrence and the original order, for example {A,
     * B, A} becomes {A, B}.
     */
    private static String[] uniqueStrings(String list[])
    {
        Vector output = new Vector();
        for(int i = 0; i < list.length; i++)
        {
            boolean valid = false;
            for(int j = 0; j < i; j++)
                if(list[i].equals(list[j]))
                {
                    valid = true;
                    break;
                }

            if(valid)
                continue;
            output.addElement(list[i]);
        }

        String resultList[] = new String[output.size()];
        output.copyInto(resultList);
        return resultList;
    }

    /**
     * Writes the list in the "i;j;" form that loadValidProfiles parses, for example [3, 7] becomes
     * "3;7;".
     */
    private static void storeProfileId(Vector validProfiles)
    {
        String temp = "";
        for(int j = 0; j < validProfiles.size(); j++)
            temp = (new StringBuilder()).append(temp).append(validProfiles.elementAt(j)).append(";").toString();

        (new StringBuilder()).append("PaySMS.storeProfileID: ").append(temp);
        BillingLog.debug();
        rmsSave(rmsKeys[3], String.valueOf(temp));
    }

    /**
     * Rereads both persisted flags, so an unlock recorded by another path, such as the send
     * thread, is seen.
     */
    public static boolean checkUnlocked()
    {
        smsStored = readSmsFlag();
        redeemUnlocked = readRedeemFlag();
        return smsStored || redeemUnlocked;
    }

    /**
     * Succeeds when userCode, written in decimal, equals the stored code XORed with a fixed
     * constant; on success reset clears the stored code, so init generates a new one.
     */
    public static boolean verifyCode(int userCode)
    {
        boolean result = false;
        code = loadCode();
        // With no stored code the check fails without parsing.
        if(code != null && code.length() > 0)
        {
            int decodedRequest = Integer.parseInt(code);
            int finalCode = decodedRequest ^ 0xd0a4;
            if(String.valueOf(userCode).equals(String.valueOf(finalCode)))
                result = true;
        }
        (new StringBuilder()).append("PaySMS.verifyRequest: inputCode: ").append(userCode).append(" ").append(result ? "Unlocked" : "Still Locked");
        BillingLog.debug();
        if(result)
        {
            resultCode = 0;
            reset();
        }
        return result;
    }

    /**
     * Matches the region name case-insensitively against regions; on a match it sets both region
     * indices and runs detectCarrier, and it returns false when regions was never built.
     */
    public static boolean setRegion(String myregion)
    {
        (new StringBuilder()).append("PaySMS.setRegion: start (Region: ").append(myregion).append(")");
        BillingLog.debug();
        if(regions != null)
        {
            for(int i = 0; i < regions.length; i++)
                if(equalsIgnoreCase(myregion, regions[i][0]))
                {
                    regionIndex = i;
                    selectedRegion = i;
                    (new StringBuilder()).append("PaySMS.setRegion: REGION: ").append(myregion).append(" - ID: ").append(i);
                    BillingLog.debug();
                    detectCarrier();
                    return true;
                }

            BillingLog.debug();
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Compares by upper-casing both strings; neither argument may be null.
     */
    private static boolean equalsIgnoreCase(String string1, String string2)
    {
        return string1.toUpperCase().equals(string2.toUpperCase());
    }

    // the flag is ignored; the thread is always marked as stopped
    static boolean resetSmsThread(boolean flag)
    {
        smsThreadRunning = false;
        return false;
    }

    /**
     * Returns a display price for a price point, or null when none is found.
     */
    public static String getPrice(int msgPricePoint)
    {
        (new StringBuilder()).append("PaySMS.getPrice: begin (").append(msgPricePoint).append(")");
        BillingLog.debug();
        String result;
        // In override mode the price is the raw IAP-Price-PP<n> property, with an empty value
        // reported as null.
        if(overrideFlag.equals("1"))
        {
            price = getProperty((new StringBuilder()).append("IAP-Price-PP").append(msgPricePoint).toString());
            result = price.equals("") ? null : price;
        } else
        {
            (new StringBuilder()).append("PaySMS.getPrice: currentValidProfiles: ").append(currentValidProfiles != null ? (new StringBuilder()).append("Size: ").append(currentValidProfiles.size()).toString() : "NULL");
            BillingLog.debug();
            int bestProfile = -1;
            if(getTestMode() == 0)
            {
                for(int i = 0; i < currentValidProfiles.size(); i++)
                {
                    int tempProfileId = ((Integer)currentValidProfiles.elementAt(i)).intValue();
                    if(Integer.parseInt(profiles[tempProfileId][14]) == msgPricePoint)
                    {
                        bestProfile = tempProfileId;
                        break;
                    }
                }

            } else
            {
                // Test mode returns column 9 as it is, without currency formatting.
                for(int i = 0; i < testProfiles.length; i++)
                    if((msgPricePoint == 1 && testProfiles[i][0].equals(testProfileA)) || (msgPricePoint == 2 && testProfiles[i][0].equals(testProfileB)))
                        return testProfiles[i][9];

            }
            if(bestProfile != -1)
            {
                String profilePrice = profiles[bestProfile][9];
                String currencyFormat = profiles[bestProfile][4];
                // Column 4 holds a currency text followed by a position marker in parentheses:
                // with price "0.99", "USD(R)" yields "0.99USD" and "USD(L)" yields "USD0.99".
                int openParenthPos = currencyFormat.indexOf("(");
                int closeParenthPos = currencyFormat.indexOf(")");
                String mypricepoint = currencyFormat.substring(0, openParenthPos);
                String postfix = currencyFormat.substring(openParenthPos + 1, closeParenthPos);
                if(postfix.equals("R"))
                    return (new StringBuilder()).append(profilePrice).append(mypricepoint).toString();
                if(postfix.equals("L"))
                    return (new StringBuilder()).append(mypricepoint).append(profilePrice).toString();
            }
            // Any other marker, or no matching profile, yields null.
            result = null;
        }
        return result;
    }

    public static void markRedeemed()
    {
        // The redeem flag is persisted so getStatus reports 8 even after a restart.
        redeemUnlocked = true;
        rmsSave(rmsKeys[4], "1");
        // request again the price point stored in the record store
        sendRequest(getPackageId());
    }

    /**
     * Adds the index of every profile in the selected region that lists myCarrier, comparing only
     * the text before '('; setRegion must have succeeded first.
     */
    public static boolean setCarrier(String myCarrier)
    {
        (new StringBuilder()).append("PaySMS.setCarrier: start (Carrier: ").append(myCarrier).append(")");
        BillingLog.debug();
        if(profiles != null && regions != null)
        {
            if(selectedRegion == -1)
                return false;
            for(int i = 0; i < profiles.length; i++)
                if(profiles[i][2].indexOf(regions[selectedRegion][0]) != -1)
                {
                    for(int j = 0; j < carrierLists[i].size(); j++)
                    {
                        String currentCarrier = (String)carrierLists[i].elementAt(j);
                        if(currentCarrier != null)
                        {
                            int substringEndIndex = currentCarrier.indexOf('(');
                            if(substringEndIndex == -1)
                                substringEndIndex = currentCarrier.length();
                            if(equalsIgnoreCase(myCarrier, currentCarrier.substring(0, substringEndIndex)))
                                currentValidProfiles.addElement(new Integer(i));
                        }
                    }

                }

            if(currentValidProfiles.size() > 0)
                return true;
            else
                BillingLog.debug();
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Rereads the persisted flags and maps state to a status in priority order: 0 when not
     * initialized, 2 when stored, 1 while sending, 8 when redeemed, then 3, 7 or 1 from the SMS
     * and HTTP paths, and finally 6 when ready.
     */
    public static int getStatus()
    {
        int status = 0;
        smsStored = readSmsFlag();
        redeemUnlocked = readRedeemFlag();
        // The do-while(false) block lets each case leave with break once its status is known.
        do
        {
            if(!initialized)
                break;
            if(smsStored)
            {
                status = 2;
                break;
            }
            if(smsThreadRunning)
            {
                status = 1;
                break;
            }
            // A sent SMS that was neither stored nor still running counts as failed: the session
            // is reset and 3 returned.
            if(smsSent || redeemUnlocked)
            {
                if(redeemUnlocked)
                {
                    status = 8;
                    break;
                }
                reset();
                status = 3;
                break;
            }
            if(httpState == 1)
            {
                // An HTTP result of 0 means the response carries a code, which is checked by
                // verifyCode and must be numeric for parseInt.
                if(httpRequest.isFinished())
                {
                    httpState = 0;
                    int result = httpRequest.getResult();
                    if(result == 0)
                    {
                        if(verifyCode(Integer.parseInt(httpRequest.getResponseCode())))
                        {
                            resultCode = 0;
                            reset();
                            status = 7;
                        } else
                        {
                            resultCode = 1;
                            reset();
                            status = 3;
                        }
                    } else
                    if(result == -2)
                    {
                        // A request result of -2 is reported to callers as resultCode -1, while
                        // other failures pass their own result through.
                        resultCode = -1;
                        reset();
                        status = 3;
                    } else
                    {
                        resultCode = result;
                        reset();
                        status = 3;
                    }
                } else
                {
                    status = 1;
                }
                break;
            }
            // Only in normal mode does a pending error or missing profile selection block
            // readiness.
            if(!overrideFlag.equals("1") && getTestMode() == 0)
            {
                if(resultCode != 0)
                {
                    status = 3;
                    break;
                }
                // No selected region, or an empty profile list, sets resultCode -3 and status 3.
                if(currentValidProfiles == null || currentValidProfiles.size() <= 0)
                    if(selectedRegion < 0)
                    {
                        resultCode = -3;

                        status = 3;
                        break;
                    } else if(currentValidProfiles.size() <= 0)
                    {
                        resultCode = -3;

                        status = 3;
                        break;
                    }
            }

            status = 6;

        } while(false);
        return status;
    }

    /**
     * Returns profile column 15 for the first valid profile with this price point, or the matching
     * test row in test mode, or null when none matches.
     */
    public static String getSupportNumber(int msgPricePoint)
    {
        (new StringBuilder()).append("PaySMS.getSupportNumber: begin (").append(msgPricePoint).append(")");
        BillingLog.debug();
        (new StringBuilder()).append("PaySMS.getSupportNumber: currentValidProfiles: ").append(currentValidProfiles != null ? (new StringBuilder()).append("Size: ").append(currentValidProfiles.size()).toString() : "NULL");
        BillingLog.debug();
        int bestProfile = -1;
        if(getTestMode() == 0)
        {
            for(int i = 0; i < currentValidProfiles.size(); i++)
            {
                int tempProfileId = ((Integer)currentValidProfiles.elementAt(i)).intValue();
                if(Integer.parseInt(profiles[tempProfileId][14]) == msgPricePoint)
                {
                    bestProfile = tempProfileId;
                    break;
                }
            }

        } else
        {
            for(int i = 0; i < testProfiles.length; i++)
                if((msgPricePoint == 1 && testProfiles[i][0].equals(testProfileA)) || (msgPricePoint == 2 && testProfiles[i][0].equals(testProfileB)))
                    return testProfiles[i][15];

        }
        if(bestProfile != -1)
            return profiles[bestProfile][15];
        else
            return null;
    }

    static String setStatusMessage(String mymessage)
    {
        statusMessage = mymessage;
        return mymessage;
    }

    /**
     * Values set in this class are 0, 1, 4, 7, 8, -1, -2 and -3, plus any other result passed
     * through from the HTTP request.
     */
    private static int resultCode = 0;
    private static HttpBillingRequest httpRequest = null;
    /**
     * 0 means no HTTP request is pending and 1 means getStatus must poll httpRequest.
     */
    private static int httpState = 0;

    public static int getResultCode()
    {
        return resultCode;
    }

    static int setResultCode(int myrescode)
    {
        resultCode = myrescode;
        return myrescode;
    }

    static String getPropertyAlias(String myalias)
    {
        return getProperty(myalias);
    }

    /**
     * Reads the price point persisted by sendRequest; -1 when nothing is stored or the text is not
     * numeric.
     */
    public static int getPackageId()
    {
        int pId = -1;
        String storedId = rmsLoad(rmsKeys[2]);
        if(storedId != null && storedId.length() != 0)
            try
            {
                pId = Integer.parseInt(storedId);
            }
            catch(Exception e) { }
        return pId;
    }

    /**
     * Each token is followed by a single space, null tokens are skipped, and the finished message
     * therefore ends in a space.
     */
    private static void appendSmsContent(String content)
    {
        if(content != null)
            smsContent = (new StringBuilder()).append(smsContent).append(content).append(" ").toString();
    }

    /**
     * Returns the sorted names built by detectRegion, or null before detection has run.
     */
    public static String[] getRegionNames()
    {
        if(regionNames != null)
            return regionNames;

        return null;
    }

    /**
     * Lists [carrier name, profile id] pairs for every carrier entry of each profile whose region
     * column contains region; names are cut at '(' and detectCarrier removes repeats afterwards.
     */
    private static String[][] getCarriersForRegion(String region)
    {
        String[][] carriersForRegion = null;
        if (debugMnc == null) {
            // probe the known system properties for the network codes; the values are not kept
            String aux[][] = {
                {"mcc", "phone.mcc", "MCC", "com.nokia.mid.networkID", "com.sonyericsson.net.mcc", "com.lge.net.cmcc"},
                {"mnc", "phone.mnc", "MNC", "com.nokia.mid.mnc", "com.sonyericsson.net.mnc", "com.lge.net.cmnc"}};
            // Reads the second row of keys and stops at the first one holding a real value.
            if (1 < aux.length) {
                String keys[] = aux[1];
                for (int i = 0; i < keys.length; i++) {
                    String value = System.getProperty(keys[i]);
                    boolean keyfound = (value == null || value.length() == 0 || value.equals("null") ? false : true);
                    if (keyfound) {
                        break;
                    }
                }
            }
        }

        Vector carriers = new Vector();
        for(int i = 0; i < profiles.length; i++)
        {
            if(profiles[i][2].indexOf(region) == -1)
                continue;
            for(int j = 0; j < carrierLists[i].size(); j++)
            {
                String currentCarrier = (String)carrierLists[i].elementAt(j);
                String profileId = profiles[i][0];
                if(currentCarrier != null)
                {
                    int substringEndIndex = currentCarrier.indexOf('(');
                    if(substringEndIndex == -1)
                        substringEndIndex = currentCarrier.length();
                    if(!carriers.contains(currentCarrier.substring(0, substringEndIndex)))
                        carriers.addElement((new String[] { currentCarrier.substring(0, substringEndIndex), profileId }));
                }
            }

        }

        carriersForRegion = new String[carriers.size()][2];
        carriers.copyInto(carriersForRegion);
        return carriersForRegion;
    }

    /**
     * Missing properties come back as "", so callers test emptiness with equals("") instead of
     * null checks.
     */
    private static String getProperty(String key)
    {
        String result = midlet.getAppProperty(key);
        if(result == null)
            result = "";
        return result;
    }

    /**
     * Lists distinct carrier names, cut at '(', for profiles whose region column contains the name
     * at regionIndex; null when no region or profiles are available.
     */
    public static String[] getCarrierNames()
    {
        if(profiles != null && regions != null)
        {
            if(regionIndex == -1)
                return null;
            Vector carrierNames_vector = new Vector();
            for(int i = 0; i < profiles.length; i++)
            {
                if(profiles[i][2].indexOf(regions[regionIndex][0]) == -1)
                    continue;
                for(int j = 0; j < carrierLists[i].size(); j++)
                {
                    String currentCarrier = (String)carrierLists[i].elementAt(j);
                    int substringEndIndex = currentCarrier.indexOf('(');
                    if(substringEndIndex == -1)
                        substringEndIndex = currentCarrier.length();
                    if(!carrierNames_vector.contains(currentCarrier.substring(0, substringEndIndex)))
                        carrierNames_vector.addElement(currentCarrier.substring(0, substringEndIndex));
                }

            }

            String carrierNames[] = new String[carrierNames_vector.size()];
            carrierNames_vector.copyInto(carrierNames);
            return carrierNames;
        } else
        {
            return null;
        }
    }

    static String getDebugNumber()
    {
        return debugNumber;
    }

    /**
     * A profile id is a test id when it equals any entry of either test id array.
     */
    private static boolean isTestProfile(String profileId)
    {
        boolean found = false;
        for(int i = 0; i < testIdsType1.length; i++)
        {
            if(!profileId.equals(testIdsType1[i]))
                continue;
            found = true;
            break;
        }

        if(!found)
        {
            for(int i = 0; i < testIdsType2.length; i++)
            {
                if(!profileId.equals(testIdsType2[i]))
                    continue;
                found = true;
                break;
            }

        }
        return found;
    }

    static String getTestModeValue()
    {
        return overrideFlag;
    }

    /**
     * Splits on ';' and keeps only terminated tokens: "12;34;5" gives ["12", "34"] and "1;;2;"
     * gives ["1", "", "2"]; null input returns null.
     */
    private static String[] splitSemicolon(String list)
    {
        String splitResult[] = null;
        if(list == null)
        {
            splitResult = null;
        } else
        {
            Vector splitVector = new Vector();
            int currentSearchPos;
            int substringEndIndex;
            for(currentSearchPos = 0; currentSearchPos < list.length();)
            {
                substringEndIndex = list.indexOf(';', currentSearchPos);
                if(substringEndIndex != -1)
                {
                    String currentToken = list.substring(currentSearchPos, substringEndIndex);
                    splitVector.addElement(currentToken);
                    currentSearchPos = substringEndIndex + 1;
                } else
                {
                    currentSearchPos = list.length();
                }
            }

            splitResult = new String[splitVector.size()];
            splitVector.copyInto(splitResult);
        }
        return splitResult;
    }

    static String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Reads the resource in one read sized by available() and decodes it as UTF-8; a missing
     * resource fails inside the try and returns null.
     */
    private static String[] readProfilesFile(String filename) {
        BillingLog.debug();
        InputStream instr = IapBilling.openResource("".getClass(), filename);

        String fileEncoding = "UTF-8";
        String fileValue = "";
        try {
            byte buffer[] = new byte[instr.available()];
            instr.read(buffer);
            fileValue = new String(buffer, 0, buffer.length, fileEncoding);
            buffer = null;
        } catch(Exception e) {
            (new StringBuilder()).append("PaySMS.readProfilesFile: Exception: ").append(e.toString());
            BillingLog.error();
            return null;
        }
        Vector lines = new Vector();
        int fileLength = fileValue.length();
        String nextLine = "";
        // Lines split on '\n' only, so any '\r' stays inside a line and text after the last
        // newline is dropped.
        for(int i = 0; i < fileLength; i++) {
            char currentChar = fileValue.charAt(i);
            if(currentChar == '\n') {
                lines.addElement(new String(nextLine));
                nextLine = "";
            } else {
                nextLine = (new StringBuilder()).append(nextLine).append("").append(currentChar).toString();
            }
        }
        String returnLines[] = new String[lines.size()];
        lines.copyInto(returnLines);
        return returnLines;
    }

    static int getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Opens the store, creating it when absent, and returns record 1 as text, or null when the
     * store is empty or an error occurs.
     */
    private static String rmsLoad(String key) {
        String data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, true);
            if(rs.getNumRecords() > 0) {
                byte rec[] = rs.getRecord(1);
                if(rec != null)
                    data = new String(rec);
            }
        } catch(Exception e) {
            (new StringBuilder()).append("PaySMS.rmsLoad: Exception: ").append(e.toString());
            data = null;
            BillingLog.error();
        }
        try {
            rs.closeRecordStore();
        } catch(Exception e) {
            (new StringBuilder()).append("PaySMS.rmsLoad: Exception: ").append(e.toString());
            BillingLog.error();
        }
        return data;
    }

    static String[][] getProfiles() {
        return profiles;
    }

    static String getSmsContent() {
        return smsContent;
    }

    static Timer getTimer() {
        return timer;
    }

    static String getCode() {
        return code;
    }

    static Vector getValidProfiles() {
        return currentValidProfiles;
    }

    /**
     * Clears the in-memory flags and the persisted code, SMS flag and redeem flag; because
     * initialized becomes false, sendRequest does nothing and getStatus returns 0 until init runs
     * again.
     */
    private static void reset() {
        BillingLog.debug();
        smsThreadRunning = false;
        smsSent = false;
        initialized = false;
        rmsSave(rmsKeys[1], "");
        smsStored = false;
        rmsSave(rmsKeys[0], "0");
        redeemUnlocked = false;
        rmsSave(rmsKeys[4], "0");
    }

    /**
     * Settles the profile list for the selected region: it uses a single existing entry directly,
     * otherwise adds profiles when the region has one profile id or one carrier, and it returns
     * false when several carriers remain for setCarrier to choose from.
     */
    private static boolean detectCarrier() {
        BillingLog.debug();
        boolean result = false;
        // detectRegion may have set the list to null, so it is recreated before use.
        if(currentValidProfiles == null)
            currentValidProfiles = new Vector();
        if(currentValidProfiles.size() == 1)
        {
            currentProfile = ((Integer)currentValidProfiles.elementAt(0)).intValue();
            (new StringBuilder()).append("PaySMS.detectCarrier: Carrier selection skipped, detected profile: ").append(currentProfile);
            BillingLog.debug();
            result = true;
        } else
        {
            carrierIndex = -1;
            currentProfile = -1;
            String carersForRegionL[][] = getCarriersForRegion(regions[selectedRegion][0]);
            carrierNames = new String[carersForRegionL.length];
            String profileIds[] = new String[carersForRegionL.length];
            for(int i = 0; i < carersForRegionL.length; i++)
            {
                carrierNames[i] = carersForRegionL[i][0];
                profileIds[i] = carersForRegionL[i][1];
            }

            // Names and ids are de-duplicated separately, so their positions no longer correspond.
            carrierNames = uniqueStrings(carrierNames);
            profileIds = uniqueStrings(profileIds);
            if(profileIds.length == 1)
            {
                carrierIndex = 0;
                BillingLog.debug();
                // The ids come from the same strings held in profiles, so rows carrying that id
                // are added.
                for(int i = 0; i < profiles.length; i++)
                    if(profiles[i][0] == profileIds[0])
                        currentValidProfiles.addElement(new Integer(i));

                result = true;
            } else
            if(carrierNames.length == 1)
            {
                carrierIndex = 0;
                (new StringBuilder()).append("PaySMS.detectCarrier: Carrier selection skipped, only one carrier: ").append(carrierNames[carrierIndex]);
                BillingLog.debug();
                // With one carrier, every profile of the region whose carrier entry contains that
                // name is added.
                for(int i = 0; i < profiles.length; i++)
                {
                    if(profiles[i][2].indexOf(regions[selectedRegion][0]) == -1)
                        continue;
                    for(int j = 0; j < carrierLists[i].size(); j++)
                    {
                        String currentCarrier = (String)carrierLists[i].elementAt(j);
                        if(currentCarrier.indexOf(carrierNames[carrierIndex]) != -1)
                            currentValidProfiles.addElement(new Integer(i));
                    }

                }

                result = true;
            } else
            if(carrierNames.length > 0)
            {
                // With several carriers, the names are only trimmed and logged, and the result
                // stays false.
                int length = carrierNames.length;
                for(int i = 0; i < length; i++)
                    carrierNames[i] = carrierNames[i].trim();

                int indexes[] = new int[length];
                for(int i = 0; i < length; i++)
                {
                    indexes[i] = i;
                    (new StringBuilder()).append("PaySMS.detectCarrier: carrierNames[").append(i).append("]: ").append(carrierNames[i]);
                    BillingLog.debug();
                }

            }
        }

        return result;
    }

    /**
     * Uses an already known region index, or else resets the selection, builds sorted regionNames
     * and picks the only region when just one exists; returning false means the caller must call
     * setRegion.
     */
    private static boolean detectRegion() {
        BillingLog.debug();
        boolean result = false;
        if(regionIndex != -1) {
            selectedRegion = regionIndex;
            result = true;
        } else {
            selectedRegion = -1;
            currentProfile = -1;
            currentValidProfiles = null;
            regionNames = new String[regions.length];
            int findexes[] = new int[regions.length];
            for(int i = 0; i < findexes.length; i++) {
                regionNames[i] = regions[i][0];
                findexes[i] = i;
            }

            // regionIndex is always -1 in this branch, so a single region is always selected.
            if(findexes.length == 1 && (smscAddress == null || regionIndex == -1)) {
                selectedRegion = 0;
                regionIndex = 0;
                (new StringBuilder()).append("PaySMS.detectRegion: Region selection skipped, only one region: ").append(regionNames[selectedRegion]);
                BillingLog.debug();
                result = true;
            } else {
                if(smscAddress != null) {
                    if(regionIndex != -1) {
                        selectedRegion = regionIndex;
                        (new StringBuilder()).append("PaySMS.detectRegion: Region selection skipped, region auto-detected: ").append(regions[regionIndex]);
                        BillingLog.debug();
                        return true;
                    }
                } else if(findexes.length > 1) {
                    regionNames = new String[regions.length];
                    for(int i = 0; i < regions.length; i++)
                        regionNames[i] = regions[i][0];

                    findexes = new int[regionNames.length];
                    for(int i = 0; i < findexes.length; i++)
                        findexes[i] = i;

                }
                int length = regionNames.length;
                // Exchange sort into ascending order; only the display names are reordered, which
                // is harmless because setRegion matches by name.
                for(int i = 0; i < length - 1; i++)
                {
                    for(int j = i + 1; j < length; j++)
                        if(regionNames[i].compareTo(regionNames[j]) > 0)
                        {
                            String auxRegion = regionNames[i];
                            regionNames[i] = regionNames[j];
                            regionNames[j] = auxRegion;
                        }

                }

            }
        }
        return result;
    }

    /**
     * Reads the descriptor configuration and loads the profile table; it returns false when the
     * game code, phone model, two distinct content ids or the profile id list are missing, or when
     * no live profile matches.
     */
    private static boolean loadJadConfig() {
        BillingLog.debug();


        String value_OverrideFromJad = getProperty("IAP-OverrideFromJad");
        overrideFlag = value_OverrideFromJad;
        // The override stays active only for SMS, or for HTTP with a billing URL; anything else
        // turns it off.
        if(value_OverrideFromJad.equals("1"))
        {
            billingType = getProperty("IAP-BillingType").toUpperCase();
            if(billingType.equals("HTTP"))
            {
                billingUrl = getProperty("IAP-BillingURL");
                if(billingUrl.equals(""))
                    overrideFlag = "0";
            } else
            if(!billingType.equals("SMS"))
                overrideFlag = "0";
        }

        if((gameCode = getProperty("IAP-GameCodeIGP")).length() == 0)
        {
            BillingLog.debug();
            return false;
        }

        if((phoneModel = getProperty("IAP-PhoneModel")).length() == 0)
        {
            BillingLog.debug();
            return false;
        }
        // A missing IAP-Test property means normal mode.
        if((testFlag = getProperty("IAP-Test")).length() == 0)
        {
            BillingLog.debug();
            testFlag = "0";
        }
        if(getTestMode() != 0)
            if(getTestMode() == 1)
            {

                testProfileA = testIdsType1[0];
                testProfileB = testIdsType1[1];

            } else
            if(getTestMode() == 2)
            {

                testProfileA = testIdsType2[0];
                testProfileB = testIdsType2[1];

            } else
            {
                testFlag = "0";
                testProfileA = "";
                testProfileB = "";
            }


        (new StringBuilder()).append("iapTestField: ").append(testFlag).append(" useTestProfile: ").append(testProfileA).append(" - ").append(testProfileB);
        BillingLog.debug();
        debugNumber = getProperty("IAP-DebugNumber");
        debugMnc = getProperty("IAP-DebugMNC");
        String tempSmsc = null;
        // The system SMSC property is read first, and a non-empty debug property replaces it.
        if((tempSmsc = System.getProperty("wireless.messaging.sms.smsc")) != null && tempSmsc.length() > 0)
            smscAddress = tempSmsc;
        tempSmsc = getProperty("IAP-DebugSMSCenter");
        if(!tempSmsc.equals(""))
            smscAddress = tempSmsc;
        // Keeps the text after "?d="; when that marker is absent, indexOf gives -1 and the
        // substring starts at position 2.
        if(!(urlCode = getProperty("MIDlet-URL-Code")).equals(""))
        {
            int urlCodePos = urlCode.indexOf("?d=") + 3;
            urlCode = urlCode.substring(urlCodePos, urlCode.length());
        }
        contentId1 = getProperty("IAP-ContentID-1");
        contentId2 = getProperty("IAP-ContentID-2");
        // Two non-empty, different content ids are required because sendRequest tells price points
        // 1 and 2 apart by them.
        if(contentId1.equals("") || contentId2.equals("") || contentId1.equals(contentId2))
        {
            BillingLog.debug();
            return false;
        }

        if((tempSmsc = getProperty("IAP-Profiles")).equals(""))
        {
            BillingLog.debug();
            return false;
        }
        // Appends a final ';' so splitSemicolon keeps the last id.
        if(tempSmsc.length() > 0 && tempSmsc.charAt(tempSmsc.length() - 1) != ';')
            tempSmsc = (new StringBuilder()).append(tempSmsc).append(";").toString();
        String profilesIds[] = splitSemicolon(tempSmsc);
        if(profilesIds == null)
        {
            BillingLog.debug();
            return false;
        }
        String profiles_config[] = readProfilesFile(profilesPath);
        if(loadProfileConfiguration(null, profilesIds, profiles_config))
        {
            profilesLoaded = true;
            BillingLog.debug();
            return true;
        } else
        {
            BillingLog.debug();
            return false;
        }
    }

    /**
     * Maps testFlag "1" to 1 and "2" to 2; every other value is 0.
     */
    private static int getTestMode()
    {
        int testMode = 0;
        if(!testFlag.equals("0"))
            if(testFlag.equals("1"))
                testMode = 1;
            else
            if(testFlag.equals("2"))
                testMode = 2;
        return testMode;
    }

    private static void parseCarriers()
    {
        BillingLog.debug();
        carrierLists = new Vector[profiles.length];
        for(int i = 0; i < profiles.length; i++)
        {
            carrierLists[i] = new Vector();
            String auxCarriers = profiles[i][3];
            (new StringBuilder()).append("PaySMS.parseMultipleCarriers: Carriers - Profile: ").append(profiles[i][0]);
            BillingLog.debug();
            int carrierSepPos = auxCarriers.indexOf("\u00ac", 0);
            if(carrierSepPos == -1)
            {
                carrierLists[i].addElement(auxCarriers);
                (new StringBuilder()).append("PaySMS.parseMultipleCarriers: \t\t").append(auxCarriers);
                BillingLog.debug();
            } else
            {
                int carrierBeginPos = 0;
                for(; carrierSepPos != -1; carrierSepPos = auxCarriers.indexOf("\u00ac", carrierBeginPos))
                {
                    carrierLists[i].addElement(auxCarriers.substring(carrierBeginPos, carrierSepPos));
                    (new StringBuilder()).append("PaySMS.parseMultipleCarriers: \t\t").append(auxCarriers.substring(carrierBeginPos, carrierSepPos));
                    BillingLog.debug();
                    carrierBeginPos = carrierSepPos + 1;
                }

                carrierLists[i].addElement(auxCarriers.substring(carrierBeginPos, auxCarriers.length()));
                (new StringBuilder()).append("PaySMS.parseMultipleCarriers: \t\t").append(auxCarriers.substring(carrierBeginPos, auxCarriers.length()));
                BillingLog.debug();
            }

            (new StringBuilder()).append("\tSize: ").append(carrierLists[i].size());
            BillingLog.debug();

        }
    }

    /**
     * Returns null until a profile table is loaded; otherwise it collects distinct region strings
     * case-insensitively, keeping the first spelling, and splits each into name and code.
     */
    private static String[][] getProfilesRegions() {
        String regionsConfig[][] = null;
        if(!profilesLoaded) {
            return null;
        } else {
            Vector regions_vector = new Vector();
            int auxRegionIndex = 0;
            for(int i = 0; i < profiles.length; i++) {
                String currentRegion = profiles[i][2];
                boolean alreadyInserted = false;
                for(int j = 0; !alreadyInserted && j < regions_vector.size(); j++)
                    if(equalsIgnoreCase(currentRegion, (String)regions_vector.elementAt(j)))
                        alreadyInserted = true;

                if(!alreadyInserted)
                    regions_vector.addElement(profiles[i][2]);
            }

            String profilesRegions[] = new String[regions_vector.size()];
            regions_vector.copyInto(profilesRegions);
            regions_vector.removeAllElements();
            Vector prefixes = new Vector();
            regionsConfig = new String[profilesRegions.length][2];
            BillingLog.debug();
            for(int i = 0; i < profilesRegions.length; i++) {
                String temp = profilesRegions[i];
                // "Name(code)" or "Name(code:rest)" gives [Name, code]; a string without '(' gives
                // [string, ""].
                int openParenthPos = temp.indexOf('(');
                if(openParenthPos != -1) {
                    regionsConfig[i][0] = temp.substring(0, openParenthPos);
                    int auxPos;
                    int closeParenthPos = (auxPos = openParenthPos + 1) - 1;
                    closeParenthPos = temp.indexOf(':', auxPos);
                    if(closeParenthPos == -1)
                        closeParenthPos = temp.indexOf(')', auxPos);
                    if(closeParenthPos != -1) {
                        regionsConfig[i][1] = temp.substring(auxPos, closeParenthPos);
                        // The SMSC address is compared from its second character, and a match is
                        // recorded only when its code is at least as long as the longest match so
                        // far.
                        if(smscAddress != null && smscAddress.startsWith(regionsConfig[i][1], 1)) {
                            if(auxRegionIndex <= closeParenthPos - auxPos) {
                                auxRegionIndex = closeParenthPos - auxPos;
                                regionIndex = i;
                                prefixes.addElement(new String[] { regionsConfig[i][0], regionsConfig[i][1] });
                            }
                        }
                    }
                } else {
                    regionsConfig[i][0] = temp;
                    regionsConfig[i][1] = "";
                }
                (new StringBuilder()).append("PaySMS.getProfilesRegions:          regionsConfig[").append(i).append("][REGION_NAME]: ").append(regionsConfig[i][0]);
                BillingLog.debug();
                (new StringBuilder()).append("PaySMS.getProfilesRegions:          regionsConfig[").append(i).append("][REGION_CODE]: ").append(regionsConfig[i][1]);
                BillingLog.debug();
            }

            // When more than one match was recorded, auto-detection is dropped and the list
            // shrinks to those regions: codes "4" then "44" both match and are both recorded,
            // while "44" then "4" records only "44".
            if(prefixes.size() > 1) {
                regionIndex = -1;
                regionsConfig = new String[prefixes.size()][2];
                prefixes.copyInto(regionsConfig);
            }
            (new StringBuilder()).append("PaySMS.getProfilesRegions: Auto-detected: ").append(regionIndex != -1 ? regionsConfig[regionIndex][0] : "NONE");
            BillingLog.debug();
        }
        return regionsConfig;
    }

    /**
     * Only a stored "1" counts as set; a missing store or any other text reads as false.
     */
    private static boolean readSmsFlag() {
        String smsFlag = rmsLoad(rmsKeys[0]);
        boolean smsEnabled = false;
        if(smsFlag != null && smsFlag.equals("1"))
            smsEnabled = true;
        return smsEnabled;
    }

    private static boolean readRedeemFlag() {
        String redeemFlag = rmsLoad(rmsKeys[4]);
        boolean redeemEnabled = false;
        if(redeemFlag != null && redeemFlag.equals("1"))
            redeemEnabled = true;
        return redeemEnabled;
    }

}
