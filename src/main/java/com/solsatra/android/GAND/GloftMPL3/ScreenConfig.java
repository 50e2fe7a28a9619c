package com.solsatra.android.GAND.GloftMPL3;

/**
 * One resolution-specific game activity, with the scale and centring offsets computed for the
 * current screen.
 */
class ScreenConfig
{
	public String activityName;
	public int width;
	public int height;
	public float scaleX = 0;
	public float scaleY = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	
	public ScreenConfig()
	{
	}
	
	public ScreenConfig(String n, int w, int h)
	{
		activityName = n;
		width = w;
		height = h;
	}

	public ScreenConfig(String n, int w, int h, int xs, int ys)
	{
		activityName = n;
		width = w;
		height = h;
		scaleX = xs;
		scaleY = ys;
	}

	/**
	 * Bucket of the extra scale: an extra of 0 to 0.25 gives 0, up to 0.5 gives 1, and larger
	 * gives 3. A scale below 1 becomes 100 and so falls past every bucket.
	 */
	public int getScaleIndex()
	{
		float s = scaleX;
		
		if (s >= 1)
			s = scaleX - 1;
		else if (s < 1)
			s = 100;
			
	    for (int i=0; i < Start.scaleSteps.length; i++)
	    {
	    	if ((s >= ((i == 0) ? 0 : (Start.scaleSteps[i - 1] / 100))) && (s <= (Start.scaleSteps[i] / 100) ))
	    	{
	            return (int)i;
	    	}
	    }
	    	
	    return (int)Start.scaleSteps.length;
	}
	public void computeScale(int nw, int nh, boolean noStretch)
	{
		// Match the screen's orientation to this config's orientation.
		if (((nw > nh) && (width <= height)) || ((nw < nh) && (width >= height)))
		{
			int tmp = nw;
			nw = nh;
			nh = tmp;
		}

	    // A config larger than the screen keeps its previous scale.
	    if ((width > nw) || (height > nh))
	        return;
	    
	    if (noStretch)
	    {
	        scaleX = ((float)nw / width);
	        scaleY = ((float)nh / height);
	    }
	    else
	    {
	        scaleX = 1;
	        scaleY = 1;
	    }
	    
	    // If the two axes differ by more than the tolerance, both use the smaller scale so the
	    // aspect ratio is kept; the leftover space becomes offset.
	    if (!(Math.abs(scaleX - scaleY) <= Start.tolerance))
	    {
	        if (scaleX > scaleY)
	        {
	            scaleX = scaleY;
	        }
	        else if (scaleX < scaleY)
	        {
	            scaleY = scaleX;
	        }
	    }
	    
	    // Centres the config. Example: screen 480 wide, width 320, scale 1.5 gives 0, and scale 1
	    // gives 80.
	    offsetX = (int)((nw / scaleX - width) / 2);
	    offsetY = (int)((nh / scaleY - height) / 2);
	}
}
