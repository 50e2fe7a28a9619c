#!/usr/bin/env python3
"""Writes the game's data packs in their plainest working form.

    python3 tools/make_data.py [OUT_DIR]      (default: src/main/assets/400x240)

Everything is made here from scratch (Python 3 standard library only): placeholder sprites
(one solid shape each, with a short label), a 5x7 pixel font, short text labels ("T123"),
zero or neutral tables, tiny WAV sounds and solid-colour PNG images. The layouts the readers
expect are described in the comments below; GameEngine.openResource and friends are the readers.

Pack file "/N": u16 count of offsets, then that many u32 offsets (little-endian) from the start
of the file; chunk i runs from offsets[i] to offsets[i+1]: one header byte (for sounds, an index
into the string table "/0" naming the MIME type), then the payload. All packs fit one file, so
no spill-over files "/N.1" are needed.
"""
import math
import os
import struct
import sys
import zlib

# ---------------------------------------------------------------- basic encoders

def u8(v): return struct.pack('<B', v & 0xFF)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)


def pack(chunks, header=0):
    """A pack: offsets table, then per chunk one header byte and the payload."""
    heads = header if isinstance(header, list) else [header] * len(chunks)
    pos = 2 + 4 * (len(chunks) + 1)
    offsets, body = [], b''
    for head, data in zip(heads, chunks):
        offsets.append(pos)
        body += u8(head) + data
        pos += 1 + len(data)
    offsets.append(pos)
    return u16(len(offsets)) + b''.join(u32(o) for o in offsets) + body


def obj_array(kind, values):
    """A typed array for GameEngine.readObject: header byte (width << 4 | 8 | kind),
    u16 length, elements little-endian. kind 0 = byte[], 1 = short[], 2 = int[]."""
    width, fmt = {0: (1, '<b'), 1: (2, '<h'), 2: (4, '<i')}[kind]
    return u8(width << 4 | 8 | kind) + u16(len(values)) + b''.join(struct.pack(fmt, v) for v in values)


def png(width, height, rgb_at):
    """An RGB PNG; rgb_at(x, y) gives the colour 0xRRGGBB."""
    def chunk(tag, data):
        return u32be(len(data)) + tag + data + u32be(zlib.crc32(tag + data))
    def u32be(v): return struct.pack('>I', v)
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', rgb_at(x, y))[1:] for x in range(width))
                    for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def wav(freq, ms=80, rate=8000):
    """A short 8-bit mono PCM tone."""
    n = rate * ms // 1000
    data = bytes(128 + int(40 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + u32(36 + n) + b'WAVE' + b'fmt ' + u32(16) + fmt + b'data' + u32(n) + data)

# ---------------------------------------------------------------- 5x7 font (rows of 5 bits)

FONT = dict((c, bytes.fromhex(h)) for c, h in (
    ('0', '0E11131519110E'), ('1', '040C040404040E'), ('2', '0E11010204081F'), ('3', '1F02040201110E'),
    ('4', '02060A121F0202'), ('5', '1F101E0101110E'), ('6', '0608101E11110E'), ('7', '1F010204080808'),
    ('8', '0E11110E11110E'), ('9', '0E11110F01020C'), ('A', '0E11111F111111'), ('B', '1E11111E11111E'),
    ('C', '0E11101010110E'), ('D', '1C12111111121C'), ('E', '1F10101E10101F'), ('F', '1F10101E101010'),
    ('G', '0E11101711110F'), ('H', '1111111F111111'), ('I', '0E04040404040E'), ('J', '0702020202120C'),
    ('K', '11121418141211'), ('L', '1010101010101F'), ('M', '111B1515111111'), ('N', '11111915131111'),
    ('O', '0E11111111110E'), ('P', '1E11111E101010'), ('Q', '0E11111115120D'), ('R', '1E11111E141211'),
    ('S', '0F10100E01011E'), ('T', '1F040404040404'), ('U', '1111111111110E'), ('V', '11111111110A04'),
    ('W', '1111111515150A'), ('X', '11110A040A1111'), ('Y', '1111110A040404'), ('Z', '1F01020408101F'),
    ('!', '04040404040004'), ('"', '0A0A0A00000000'), ('#', '0A0A1F0A1F0A0A'), ('$', '040F140E051E04'),
    ('%', '18190204081303'), ('&', '0C12140815120D'), ("'", '0C040800000000'), ('(', '02040808080402'),
    (')', '08040202020408'), ('*', '0004150E150400'), ('+', '0004041F040400'), (',', '000000000C0408'),
    ('-', '0000001F000000'), ('.', '00000000000C0C'), ('/', '00010204081000'), (':', '000C0C000C0C00'),
    (';', '000C0C000C0408'), ('<', '02040810080402'), ('=', '00001F001F0000'), ('>', '08040201020408'),
    ('?', '0E110102040004'), ('@', '0E11010D15150E'), ('[', '0E08080808080E'), (']', '0E02020202020E'),
    ('_', '0000000000001F'), ('|', '04040404040404')))
UNKNOWN = bytes.fromhex('1F11111111111F')   # a box, for characters the font lacks


def glyph_rows(ch):
    return FONT.get(ch.upper(), UNKNOWN)


def text_bitmap(text, scale=1):
    """Pixels (set of (x, y)) of text in the 5x7 font, 6 pixels per character, and the size."""
    dots = set()
    for i, ch in enumerate(text):
        for y, row in enumerate(glyph_rows(ch) if ch != ' ' else bytes(7)):
            for x in range(5):
                if row >> (4 - x) & 1:
                    for sx in range(scale):
                        for sy in range(scale):
                            dots.add(((i * 6 + x) * scale + sx, y * scale + sy))
    return dots, (len(text) * 6 - 1) * scale, 7 * scale

# ---------------------------------------------------------------- sprites (SpriteRenderer.loadFromBytes)
# Header: u16 (unused), u32 flags, u16 module count. Flags used here:
#   16 = module sizes as u16, 1024 = frame-module offsets and frame bounds as s16,
#   262144 = animation-frame offsets as s16, 0x1000000 = palettes and pixel data follow.
# Modules: type byte 0 (image) + u16 w, h; type 253 (marker, sizes only, draws nothing).
# Frame modules: module byte, s16 x, s16 y, flags byte. Frames: count byte, u16 first frame module;
# then per frame its bounds x, y, w, h (s16). Animation frames: frame byte, time byte, s16 x,
# s16 y, flags byte. Animations: count byte, u16 first animation frame.
# Pixel data: u16 0x8888 (ARGB palettes), palette count byte, colour count byte, the palettes
# (u32 ARGB), u16 10225 (run-length: byte >= 128 is a run of (byte - 128) pixels of the index in
# the next byte), then per module u16 size and its data. Index 0 is transparent.

FLAGS = 16 | 1024 | 262144 | 0x1000000
MAX_MODULE_PIXELS = 15000      # SpriteRenderer.pixelBuffer holds 15000 pixels
PALETTES = 16                  # palettes (layers) per sprite; the code selects up to bit 15
FONT_COLOURS = [0xFFFFFF, 0xFFE040, 0x202020, 0xFF5050, 0x60FF60, 0x60C0FF, 0xFF80FF, 0xC0C0C0,
                0xFFA040, 0x40FFFF, 0xA0A0FF, 0x808080, 0xFFFFA0, 0xA0FFA0, 0xFFC0C0, 0x000000]


def rle(indices):
    out, i = b'', 0
    while i < len(indices):
        j = i
        while j < len(indices) and indices[j] == indices[i] and j - i < 127:
            j += 1
        out += u8(128 + j - i) + u8(indices[i])
        i = j
    return out


def sprite(modules, fmodules, frames, aframes, anims, palettes):
    """modules: (type, w, h, indices or None); fmodules: (module, x, y, flags);
    frames: (fmodule list start, count, bounds); aframes: (frame, time, x, y, flags);
    anims: (start, count); palettes: lists of ARGB colours, all the same length."""
    out = u16(0) + u32(FLAGS) + u16(len(modules))
    for kind, w, h, _ in modules:
        out += u8(kind) + u16(w) + u16(h)
    out += u16(len(fmodules)) + b''.join(u8(m) + u16(x) + u16(y) + u8(f) for m, x, y, f in fmodules)
    out += u16(len(frames)) + b''.join(u8(n) + u16(s) for s, n, _ in frames)
    out += b''.join(b''.join(u16(v) for v in b) for _, _, b in frames)
    out += u16(len(aframes)) + b''.join(u8(fr) + u8(t) + u16(x) + u16(y) + u8(f) for fr, t, x, y, f in aframes)
    out += u16(len(anims)) + b''.join(u8(n) + u16(s) for s, n in anims)
    out += u16(0x8888) + u8(len(palettes)) + u8(len(palettes[0]) & 0xFF)
    out += b''.join(u32(c) for p in palettes for c in p)
    out += u16(10225)
    for kind, w, h, idx in modules:
        data = rle(idx) if kind == 0 else b''
        out += u16(len(data)) + data
    return out


def placeholder(w, h, colour, label='', shape='rect', frames=64, anims=64, centred=True):
    """One solid shape (rect or ellipse) in colour with the label in a contrasting colour,
    cut into modules of at most 15000 pixels; every frame shows it, every animation is one
    frame long. Palette k tints the shape differently so palette changes stay visible."""
    scale = 2 if text_bitmap(label, 2)[1] <= w // 2 and 14 <= h // 2 else 1
    dots, tw, th = text_bitmap(label, scale)
    ox, oy = (w - tw) // 2, (h - th) // 2
    fits = tw <= w - 2 and th <= h - 2

    def index(x, y):
        if shape == 'ellipse':
            rx, ry = w / 2.0, h / 2.0
            if ((x + 0.5 - rx) / rx) ** 2 + ((y + 0.5 - ry) / ry) ** 2 > 1:
                return 0
        return 2 if fits and (x - ox, y - oy) in dots else 1

    tile_h = max(1, min(h, MAX_MODULE_PIXELS // w))
    modules, fms = [], []
    for ty in range(0, h, tile_h):
        th_ = min(tile_h, h - ty)
        modules.append((0, w, th_, [index(x, y) for y in range(ty, ty + th_) for x in range(w)]))
        fms.append((len(modules) - 1, ty))
    x0, y0 = (-(w // 2), -(h // 2)) if centred else (0, 0)
    fmodules = [(m, x0, y0 + ty, 0) for m, ty in fms]
    frame_list = [(0, len(fmodules), (x0, y0, w, h))] * frames
    aframes = [(k % frames, 1, 0, 0, 0) for k in range(anims)]
    anim_list = [(k, 1) for k in range(anims)]
    dark = 0xFF000000 if sum((colour >> s) & 0xFF for s in (0, 8, 16)) > 380 else 0xFFFFFFFF
    palettes = [[0, 0xFF000000 | tint(colour, k), dark] for k in range(PALETTES)]
    return sprite(modules, fmodules, frame_list, aframes, anim_list, palettes)


def panorama(w, h, colour, marks):
    """Sprite 17, the season overview's strip (layout 23.0, drawn from its top left corner): one
    solid band of w x h with a thin line every 100 pixels, and in frame 0 a marker part (module
    type 253) at each x of marks (getEntryPairs: the pages' places along the strip)."""
    modules, fmodules = [], []
    tile_h = MAX_MODULE_PIXELS // w
    for ty in range(0, h, tile_h):
        th = min(tile_h, h - ty)
        modules.append((0, w, th, [2 if x % 100 == 0 else 1 for y in range(ty, ty + th) for x in range(w)]))
        fmodules.append((len(modules) - 1, 0, ty, 0))
    modules.append((253, 0, 0, None))
    fmodules += [(len(modules) - 1, x, 0, 0) for x in marks]
    frames = [(0, len(fmodules), (0, 0, w, h))] * 64
    palettes = [[0, 0xFF000000 | tint(colour, k), 0xFFFFFFFF] for k in range(PALETTES)]
    return sprite(modules, fmodules, frames, [(k, 1, 0, 0, 0) for k in range(64)], [(k, 1) for k in range(64)], palettes)


def button_sprite(w, h, count=64):
    """A menu button: frame 0 a dark bar with a thin border, frame 1 the touched look (lighter, yellow
    border); animations 1 and 2 (pressed, touched), 8 (69's digit being entered), 12 (26's chosen
    variant), 16 / 18 / 20 (12's chosen spin mode) and 35 / 49 / 69 (63's confirm and back pressed,
    the code sets them) show frame 1, all others frame 0. Frames are centred; with a count above 64, frame 65 is the touched look of a popup's button picture (frame
    62 otherwise, updateHoverState), and animations 65..67 (42's challenge looks) show frame 0."""
    def look(fill, edge):
        return [edge if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w)]
    modules = [(0, w, h, look(1, 2)), (0, w, h, look(3, 4))]
    frames = [(k % 2 if k < 2 else int(k == 65), 1, (-(w // 2), -(h // 2), w, h)) for k in range(count)]
    aframes = [(1 if k in HIGHLIGHT_ANIMS else 0, 1, 0, 0, 0) for k in range(count)]
    palettes = [[0, 0xFF203870, 0xFF8090C0, 0xFF3C64B4, 0xFFFFE040]] * PALETTES
    return sprite(modules, [(0, -(w // 2), -(h // 2), 0), (1, -(w // 2), -(h // 2), 0)], frames, aframes,
                  [(k, 1) for k in range(count)], palettes)


def drawn(w, h, pixel, colours, frames=64, palettes=None):
    """A centred sprite of one picture: pixel(x, y) gives an index into colours (0 = transparent),
    cut into modules of at most 15000 pixels; every frame and one-frame animation shows it."""
    tile_h = max(1, min(h, MAX_MODULE_PIXELS // w))
    modules = [(0, w, min(tile_h, h - ty), [pixel(x, y) for y in range(ty, min(h, ty + tile_h)) for x in range(w)])
               for ty in range(0, h, tile_h)]
    fmodules = [(m, -(w // 2), -(h // 2) + m * tile_h, 0) for m in range(len(modules))]
    return sprite(modules, fmodules, [(0, len(fmodules), (-(w // 2), -(h // 2), w, h))] * frames,
                  [(k % frames, 1, 0, 0, 0) for k in range(64)], [(k, 1) for k in range(64)],
                  palettes or [[0] + [0xFF000000 | c for c in colours]] * PALETTES)


def cloth():
    """Sprite 1: the cloth, the field's 277 x 143 pixels (y 123..677 across, x 123..408 down, halved),
    centred; palettes 0..4 are the game types' colours (TileMap.SOUND_CHANNELS picks one)."""
    colours = [0x0A7A30, 0x1050A0, 0x8A1A1A, 0x5A2A7A, 0x2A6A6A]
    return drawn(277, 143, lambda x, y: 1, [0], palettes=[[0, 0xFF000000 | colours[k % 5]] for k in range(PALETTES)])


def rails():
    """The table sprites of the game types (TileMap.SOUND_IDS): a 10-pixel rail round the cloth,
    open inside, with the six pockets on the field's corners and long sides' middles."""
    w, h, rail = 297, 163, 10
    holes = [(rail + px, rail + py) for px in (0, 138, 277) for py in (0, 142)]

    def pixel(x, y):
        if any((x - hx) ** 2 + (y - hy) ** 2 <= 49 for hx, hy in holes):
            return 2
        return 0 if rail <= x < w - rail and rail <= y < h - rail else 1
    return drawn(w, h, pixel, [0x6A3A1A, 0x080808])


def outline(w, h, colour):
    """A frame: a 2-pixel border, transparent inside (the result screen's bar, drawn over its fill)."""
    return drawn(w, h, lambda x, y: 1 if min(x, y, w - 1 - x, h - 1 - y) < 2 else 0, [colour])


def disc(d, colour, frames=64):
    return drawn(d, d, lambda x, y: 1 if (2 * x + 1 - d) ** 2 + (2 * y + 1 - d) ** 2 <= d * d else 0, [colour], frames)


def tint(colour, k):
    """Palette k of a placeholder: the colour itself for 0, then lighter and darker variants."""
    if k == 0:
        return colour
    f = (0.55, 1.35, 0.8, 1.15)[k % 4]
    return sum(min(255, int(((colour >> s) & 0xFF) * f)) << s for s in (0, 8, 16))


def font(scale):
    """A font sprite for loadGlyphMap/drawText: frame 0 holds the line metrics in the y of its
    first three frame modules (ascent = -y0, line height = y1 + ascent, leading = y2 - y1); glyph
    frame g starts with a marker whose x is the advance, then the glyph image above the baseline.
    Frame 1 is the box for unknown characters, frame 2 the space, frames 3.. the characters of
    FONT_CHARS. Palette k draws the ink in FONT_COLOURS[k]."""
    h = 7 * scale
    modules = [(253, 0, 0, None)]
    fmodules = [(0, 0, -h, 0), (0, 0, 2 * scale, 0), (0, 0, 2 * scale + 2, 0)]
    frames = [(0, 3, (0, -h, 1, h))]
    for rows in [UNKNOWN, None] + [FONT[c] for c in FONT_CHARS]:
        start = len(fmodules)
        if rows is None:                                     # the space: advance only
            fmodules.append((0, 4 * scale, 0, 0))
            frames.append((start, 1, (0, -h, 4 * scale, h)))
            continue
        dots, w, _ = text_bitmap('?', scale)                 # size of one glyph
        px = [0] * (w * h)
        for y in range(7):
            for x in range(5):
                if rows[y] >> (4 - x) & 1:
                    for sy in range(scale):
                        for sx in range(scale):
                            px[(y * scale + sy) * w + x * scale + sx] = 1
        modules.append((0, w, h, px))
        fmodules += [(0, 6 * scale, 0, 0), (len(modules) - 1, 0, -h, 0)]
        frames.append((start, 2, (0, -h, w, h)))
    palettes = [[0, 0xFF000000 | c] for c in FONT_COLOURS]
    return sprite(modules, fmodules, frames, [(0, 1, 0, 0, 0)], [(0, 1)], palettes)


FONT_CHARS = sorted(FONT)


def glyph_map():
    """short[] for loadGlyphMap: row count, then per row (char, frame); row = char % rows.
    Lower case letters share the upper case frames."""
    rows = [(-1, 1)] * 128
    rows[32] = (32, 2)
    for i, c in enumerate(FONT_CHARS):
        rows[ord(c)] = (ord(c), 3 + i)
        if c.isalpha():
            rows[ord(c.lower())] = (ord(c.lower()), 3 + i)
    return obj_array(1, [128] + [v for r in rows for v in r])

# ---------------------------------------------------------------- text (GameEngine.loadSlotData)

def text_slot(slot, count, prefix='T'):
    """Slot k of a language pack: slot byte, u32 count, count u32 end offsets, UTF-8 text.
    Entry e of slot s is string id s << 10 | e; its text is its id, e.g. "T630",
    followed by its placeholders if it has any."""
    texts = [('%s%d' % (prefix, slot << 10 | e) + ''.join(' %%s%d' % k for k in range(FORMATTED.get(slot << 10 | e, 0))))
             .encode('utf-8') for e in range(count)]
    ends, pos = [], 0
    for t in texts:
        pos += len(t)
        ends.append(pos)
    return u8(slot) + u32(count) + b''.join(u32(e) for e in ends) + b''.join(texts)


# Texts that the code fills in with GameEngine.formatString (id: number of values): they end in
# their placeholders, "T74 %s0", so that a setting's state or a name shows.
FORMATTED = {74: 1, 127: 1, 171: 1, 301: 1, 302: 1, 308: 1, 313: 1, 406: 1, 423: 1, 447: 1, 495: 2, 496: 1, 510: 1,
             520: 1, 580: 1, 585: 1, 593: 1, 605: 1, 606: 1, 607: 1, 608: 1, 613: 1, 614: 1, 615: 1, 618: 1,
             626: 1, 637: 1, 648: 1, 649: 1, 692: 1, 699: 1, 700: 1, 2157: 1}

FORMATTED.update({300: 1, 581: 2, 582: 1})   # the season: coins before a bet, what a venue still needs

LANGUAGES = ['EN', 'DE', 'FR', 'IT', 'ES', 'BR', 'PT', 'JP', 'CN', 'KR', 'RU', 'TR', 'PL', 'CZ',
             'NL', 'TH', 'VI', 'AR']      # GameEngine.getLanguageCode 0..17
SLOT_SIZES = [1024, 256, 256, 256, 256]  # ids used: slot 0 up to ~710, 1: 1024..1068,
                                         # 2: 2048..2157, 3: 3118..3126, 4: 4138

# ---------------------------------------------------------------- layouts (processAnimData)
# A layout is a list of records: type byte, s16 id, s16 x, s16 y, flags byte, then a payload whose
# length the type fixes. Record i of a layout is what the code addresses as (layout, i) with
# setFrameValue / getFrameValue, and a record's id is i + 1 (a text links to a button by its id).
# Used types (fields as processAnimData numbers them; the last field of each is "hidden", 0 here):
#   201 filled rectangle: 5 w, 6 h, 7..9 r, g, b.
#   204 text (placeSprites, drawPuzzle): 5 w, 6 h (the box), 7 font - 1, 8 string id, 9 anchor (index
#       into SlotMap: 4 = centred in the box), 10 palette, 17 source (0 string id, 1 blinking, 2..27
#       titleText, subtitleText, ... as in placeSprites), 20 id of a linked button or -1.
#   205 picture (drawRecord): 5 sprite slot of "/7", 6 frame, 10 shown (0 hides it).
#   207 button (loadScene, stepSprites, applyUnitCommand): 5 sprite slot, 6 / 7 / 8 animations when
#       idle / pressed / touched, 9 / 10 palettes (-1 keeps the sprite's), 11 palette when disabled
#       (-1: a disabled button is not drawn), 16 the same for scrolled lists,
#       18 item slot (index into itemFlags, the code the handler tests), 19 idle repeat (-1 loops),
#       20 sound event when pressed (0). Buttons come in slot order: loadScene numbers its hit
#       entries in record order, and updateSelection takes the entry index for the slot.
#   Padding (a record index that nothing reads) is an empty hidden 201: processAnimData's second
#   pass does not step over types outside 201..213.

BADGE, BUTTON, SMALL, PICTURE, BAR = 54, 55, 56, 57, 58   # "/7" slots the layouts' placeholders use
PAUSE, PAD_BALL, DOT = 37, 61, 62                          # the match's pause button and spin pad
PANEL, INDICATOR, RESULT_BAR = 50, 42, 13                   # and slots the code itself draws
HIGHLIGHT_ANIMS = (1, 2, 8, 12, 16, 18, 20, 35, 49, 69)    # button animations that show the touched / chosen look


class Rec:
    """One record; payload(ids) gets the record -> id map, so texts can name their button."""
    def __init__(self, kind, x, y, payload):
        self.kind, self.x, self.y, self.payload = kind, x, y, payload


PAD = Rec(201, 0, 0, lambda ids: bytes(9) + u8(1))


def rect(x, y, w, h, rgb):
    return Rec(201, x, y, lambda ids: u16(w) + u16(h) + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0, 0]))


def text(x, y, w, h, string_id=0, font=2, layer=0, source=0, link=None):
    """A text box, centred in (x, y, w, h); source 0 shows string_id, others the code's strings."""
    return Rec(204, x, y, lambda ids: u16(w) + u16(h) + u8(font - 1) + u16(string_id) + u8(4) + u8(layer)
               + bytes(3) + u16(0) * 3 + u8(source) + u8(-1 if link is None else ids[link]) + u8(0))


def picture(x, y, sprite=PICTURE, frame=0, shown=1, own_palette=0):
    """205: sprite slot, frame; own_palette 1 draws it in the palette of field 8 (processAnimData
    sets it for sprite 1, and replaces sprite 2 / 3 by the game type's table sprites)."""
    return Rec(205, x, y, lambda ids: u8(sprite) + u16(frame) + u16(0) + bytes([0, own_palette, shown, 0, 0])
               + u16(0) * 4 + u16(0) + u8(0))


def button(x, y, slot, sprite=BUTTON, disabled=-1, anims=(0, 1, 2)):
    """anims: the animations when idle, pressed and touched."""
    return Rec(207, x, y, lambda ids: bytes(b & 255 for b in (sprite,) + anims + (-1, -1, disabled, 0, 0, 0, 0, -1, 0,
                                                                            slot, -1, 0, 0)))


def screen(title=None, colour=0x183050, items=(), rows=4, top=52, size=(180, 26), at=None, extra=None):
    """A menu screen: background, title, then per item a button and its label (the item's text id,
    ('src', n) for text source n, None for none), at grid positions. at = {record index: item slot} puts that
    item's label at a fixed index; extra = {record index: record} adds records at fixed indices."""
    recs, fixed = [rect(0, 0, 400, 240, colour)], dict(extra or {})
    if title is not None:
        src = title[1] if isinstance(title, tuple) else 0
        recs.append(text(0, top - 36, 400, 24, 0 if src else title, font=1, layer=1, source=src))
    cols = 1 + (len(items) - 1) // rows
    w, h = size
    for slot, label in enumerate(items):
        cx = 200 + (slot // rows - (cols - 1) / 2.0) * (w + 16)
        cy = top + (slot % rows) * (h + 6) + h // 2
        key = button(int(cx), cy, slot)
        recs.append(key)
        if label is None:
            continue
        src = label[1] if isinstance(label, tuple) else 0
        lab = text(int(cx) - w // 2, cy - h // 2, w, h, 0 if src else label, source=src, link=key)
        for index, s in (at or {}).items():
            if s == slot:
                fixed[index] = lab
                break
        else:
            recs.append(lab)
    return assemble(recs, fixed)


def assemble(recs, fixed):
    """Places the fixed records at their indices and the others in order in the free ones."""
    out, it = [], iter(recs)
    while len(out) < max([len(recs) + len(fixed)] + [i + 1 for i in fixed]):
        out.append(fixed[len(out)] if len(out) in fixed else next(it, PAD))
    ids = dict((r, i + 1) for i, r in enumerate(out))
    return b''.join(u8(r.kind) + u16(ids[r]) + u16(r.x) + u16(r.y) + u8(0) + r.payload(ids) for r in out)


def overlay(buttons, fixed=None, background=None):
    """A match menu over the table: buttons (x, y, label, sprite) in slot order, then their labels
    (text ids; None: no label), at the free record indices after the fixed ones."""
    recs, labels = [background] if background else [], []
    for slot, (x, y, label, sprite) in enumerate(buttons):
        key = button(x, y, slot, sprite)
        recs.append(key)
        if label is not None:
            w, h = (180, 26) if sprite == BUTTON else (40, 26)
            labels.append(text(x - w // 2, y - h // 2, w, h, label, link=key))
    return assemble(recs + labels, fixed or {})


BAND = 168                      # the match HUD band under the table (y 168..239)
PAUSE_AT = (384, 226, None, PAUSE)


def match_layouts(out):
    """The match (state 44, GameEngine2.updateState screens, renderFrame). The table and the HUD
    band are drawn into the background image (5, 7) and 49 every frame; these are built once at
    screen 500 and drawn after later initTables calls, so they hold no texts (a text's wrap buffer
    would belong to another screen by then). The menus are built on entering their screen."""
    # 5 the table (layoutSlots sets the x of 0..4 from the camera offset; 0..2 are unused here: a
    # 201 would not reach the background image, drawBackgroundLayer only redirects 205 pictures;
    # 3 / 4 the table centred at x = offset + 200 (the field's middle)).
    # The cloth (3) is sprite 1's frame 2 in the game type's palette, the rails (4) frame 0 of the
    # game type's table sprite; SpriteRenderer2 redraws both at record 3's place over sinking balls
    # and maps frame 2's rectangle onto the field (prepareGround).
    out[5] = assemble([PAD, PAD, PAD, picture(220, 92, 1, frame=2, own_palette=1), picture(220, 92, 2)], {})
    # 7 the HUD band; 49 the turn marks (0 / 2 shown when subState is 0, 1 / 3 otherwise).
    out[7] = assemble([rect(0, BAND, 400, 240 - BAND, 0x101828)], {})
    out[49] = assemble([picture(20, 178, BADGE, shown=0), picture(380, 178, BADGE, shown=0),
                        picture(20, 200, BADGE, shown=0), picture(380, 200, BADGE, shown=0)], {})
    # 83 the turn indicator's place per side (only its x / y are read; sprite 42 is the indicator).
    out[83] = assemble([picture(40, 180, INDICATOR, shown=0), picture(360, 180, INDICATOR, shown=0)], {})
    # 58 the message panel (setupPanelLayout: 0 the panel, sprite 50, at x 55; 1 statusText at 10).
    out[58] = assemble([picture(55, 34, PANEL), text(10, 20, 90, 28, source=27)], {})
    # 55 the scrolling messages (508, drawCloudLayers: a 130 x 68 box at 135, 57; both records are
    # moved by the camera offset): 0 the box, 1 messageText (source 26) under the rolling ball.
    out[55] = assemble([rect(135, 57, 130, 68, 0x203050), text(135, 90, 130, 30, source=26)], {})
    # 94 the end-of-match banner area (x, y, w, h read as a repaint region).
    out[94] = assemble([rect(100, 60, 200, 56, 0x302010)], {})
    # 50 the end-of-match banner (580; drawn into the background too, before it is built: no text).
    out[50] = assemble([rect(100, 60, 200, 56, 0x302010), picture(200, 88, PICTURE)], {})
    # 6 aim (520, chapterItems): pause, 1 / 2 turn the cue, 3 spin (620), 4 power (530), 5 help,
    # 6 ball in hand, 7 (disabled); buttons at records 0..7 (5 and 6 are set by the code).
    out[6] = overlay([PAUSE_AT] + [(24 + 44 * (k % 4), 186 + 30 * (k // 4), k + 1, SMALL) for k in range(7)])
    # 12 spin (620, keyMapA): pause, 172..175 nudge (records 4..7, around the pad at 310, 196),
    # 186 / 177 / 179 spin modes (8..10, animation 16 / 18 / 20 = chosen), 2 done, 3 cancel,
    # 68 help; 1 the pad, 2 the spin point (moved by the code), 3 its ring; 11 / 13 the mode names.
    out[12] = overlay([PAUSE_AT, (310, 154, 172, SMALL), (362, 196, 175, SMALL), (310, 226, 173, SMALL),
                       (258, 196, 174, SMALL), (24, 186, 186, SMALL), (68, 186, 177, SMALL),
                       (112, 186, 179, SMALL), (24, 216, 2, SMALL), (68, 216, 3, SMALL), (112, 216, 68, SMALL)],
                      {1: picture(310, 196, PAD_BALL), 2: picture(310, 196, DOT), 3: PAD,
                       11: text(140, 176, 80, 16, source=4), 13: text(140, 200, 80, 16, source=12)})
    # 81 the items (521, trophyItems): pause, 539..544 (the six items, buttons at records 8..13,
    # whose field 10 the code sets for those it disables), 2 back to aiming (record 14: the buttons
    # go in slot order, as the menu's rows are its buttons in record order); record 2 is set by the
    # code after a boost.
    keys = [button(110 + 180 * (k // 3), 70 + 40 * (k % 3), 1 + k) for k in range(6)] + [button(200, 190, 7)]
    out[81] = assemble([rect(20, 40, 360, 170, 0x203050), button(384, 226, 0, PAUSE), PAD]
                       + [text(b.x - 90, b.y - 13, 180, 26, 539 + k, link=b) for k, b in enumerate(keys[:6])]
                       + [text(110, 177, 180, 26, 2, link=keys[6])], dict((8 + k, keys[k]) for k in range(7)))
    # 13 power (530) and 21 (540 / 550 / 610), keyMapB: pause, 1 shoot (held), 2 back to aiming.
    # 14 (535, a strong shot) is built after initTables and never drawn: 13 stays the menu over 535
    # and 540, so 14 wraps the texts into the slots 13's records read.
    for i in (13, 14, 21):
        out[i] = overlay([PAUSE_AT, (200, 214, 1, BUTTON), (24, 214, 2, SMALL)])
    # 9 pause only, 8 pause and 2 (skip), 33 1 (continue) and pause.
    out[9] = overlay([PAUSE_AT])
    out[8] = overlay([PAUSE_AT, (200, 214, 2, BUTTON)])
    out[33] = overlay([(200, 214, 1, BUTTON), PAUSE_AT])
    # 52 / 53 texts over the aiming screens (setupDifficultyMenu wraps hudLabelN, hudLabelO,
    # footerText); 53.1's palette is set to 2.
    out[52] = assemble([text(140, 150, 120, 14, source=12)], {})
    out[53] = assemble([text(140, 150, 120, 14, source=13), text(140, 150, 120, 14, source=4)], {})
    # 47 / 48 the results (280): titleText .. bonusText in rows, 11 the bar (sprite 13, x read as its
    # centre), 8 / 10 shown by the code; 48.0 blinks while the bar fills.
    rows = [text(0, 8 + 18 * k, 400, 16, source=2 + k, font=1 if k == 0 else 2, layer=1 if k == 0 else 0)
            for k in range(8)]
    out[47] = assemble([rect(0, 0, 400, 240, 0x182838)] + rows[:7], {8: rows[7], 10: text(0, 150, 400, 16, 630),
                                                                      11: picture(200, 189, RESULT_BAR)})
    out[48] = assemble([text(0, 222, 400, 16, 630, source=1)], {})
    # 64 the frame score of the scoring modes (735, continueBackItems): 1 continues, pause; the two
    # sides' names and scores (titleText, subtitleText) side by side.
    out[64] = overlay([(200, 214, 1, BUTTON), PAUSE_AT], {8: text(20, 60, 170, 60, source=2),
                                                           9: text(210, 60, 170, 60, source=3)},
                      background=rect(10, 50, 380, 80, 0x203050))
    # 17 / 18 the rerack / push offer (730, keyMapG): 6 yes, 7 no, 616 the rules, pause.
    for i in (17, 18):
        out[i] = overlay([(110, 190, 6, BUTTON), (290, 190, 7, BUTTON), (200, 150, 616, SMALL), PAUSE_AT])
    # 19 after a tied frame score (740, keyMapH): 6 plays on, 7 leaves, pause.
    out[19] = overlay([(110, 190, 6, BUTTON), (290, 190, 7, BUTTON), PAUSE_AT])
    # 20 the group choice of an open table after the break (720, keyMapI), in the HUD band: 309 and
    # 310 take a group, 616 opens the info popup, pause; the question (titleText) above them. 40 the
    # info popup, drawn into the table image (runOnShotCanvas, no texts; the band's menu stays on
    # top, so it keeps to the table) until the touch is released.
    out[20] = overlay([(100, 208, 309, BUTTON), (280, 208, 310, BUTTON), (384, 186, 616, SMALL), PAUSE_AT],
                      {0: text(0, 172, 360, 16, source=2, layer=1)})
    out[40] = assemble([rect(60, 30, 280, 130, 0x305080), picture(200, 95, PICTURE)], {})
    # 111 after the results (281): 1 continues.
    out[111] = overlay([(200, 214, 1, BUTTON)])
    # 15 pause menu (state 16, menuItemsB; 19 = the label of item 7, hidden without a pending match),
    # the HUD bar 97 on top; 44 the match's exit dialog (state 19; 2 = countText2).
    out[15] = screen(('src', 19), 0x203040, [83, 84, 56, 70, 65, 66, 371, 656], top=56, at={19: 7})
    out[44] = screen(None, 0x402020, [6, 7], top=110, extra={2: text(0, 60, 400, 24, source=19, font=1, layer=1)})


def help_layouts(out):
    """Help and rules: state 25 (main menu 66, options 2) and what it opens (26, 13, 55), the match's
    help (state 52 from the pause menu, and its 56, 57), and the about screen (state 45, options 68).
    The HUD bar 97 is drawn over the top 20 pixels of all but 45. Arrows that the handlers disable at
    an end stay shown (palette 0 when disabled: the button sprite is loaded with palette 0 only)."""
    def keyed(spec, background, fixed):
        """spec: (x, y, label, sprite, palette when disabled) per item slot; labels after the buttons."""
        keys = [button(x, y, slot, sprite, disabled) for slot, (x, y, _, sprite, disabled) in enumerate(spec)]
        labels = [text(k.x - w // 2, k.y - 13, w, 26, label, link=k)
                  for k, (_, _, label, sprite, _) in zip(keys, spec) for w in [180 if sprite == BUTTON else 40]]
        return assemble([background] + keys + labels, fixed)

    def scrolled(x, y, w, h, src):
        """A text scrolled in a window (its y the first line's top: anchor index 3 = HCENTER | TOP),
        between a 210 that clips to the window (fields 6 / 7 its size) and a 211 that unclips."""
        rec = text(x, y, w, h, source=src)
        payload = rec.payload
        return (Rec(210, x, y, lambda ids: u8(0) + u16(w) + u16(h) + u8(0)),
                Rec(204, x, y, lambda ids: payload(ids)[:7] + u8(3) + payload(ids)[8:]),
                Rec(211, 0, 0, lambda ids: bytes(2)))

    title = lambda src, string_id=66: text(0, 20, 400, 24, string_id, source=src, font=1, layer=1)
    # 30 help (state 25, bonusIds): 183 the tutorials (26), 184 the rules (13), 67 the pages (55),
    # 2 back (to the options or the main menu).
    out[30] = screen(66, 0x203040, [183, 184, 67, 2], top=56)
    # 90 tutorials (state 26, lockIds): 2 back, 4 and 376 start the one shown, 174 / 175 step it;
    # footerText2 (T183) the title, titleText its name; 13 its picture (frame counterA).
    out[90] = keyed([(105, 214, 2, BUTTON, -1), (295, 214, 4, BUTTON, -1), (40, 100, 174, SMALL, -1),
                     (360, 100, 175, SMALL, -1), (295, 182, 376, BUTTON, -1)], rect(0, 0, 400, 240, 0x203040),
                    {11: title(20), 12: text(0, 140, 400, 16, source=2), 13: picture(200, 100)})
    # 86 rules (state 13, stateCodesA): 174 / 175 step the game type (titleText), 172 / 173 scroll
    # its rules (subtitleText: 15, in the window 50, 56, 300 x 140; centred while it fits), 2 back
    # to help, 56 to the main menu.
    out[86] = keyed([(40, 32, 174, SMALL, -1), (360, 32, 175, SMALL, -1), (375, 80, 172, SMALL, 0),
                     (375, 170, 173, SMALL, 0), (105, 214, 2, BUTTON, -1), (295, 214, 56, BUTTON, -1)],
                    rect(0, 0, 400, 240, 0x203040), dict([(13, title(2))] + list(zip((14, 15, 16), scrolled(50, 56, 300, 140, 3)))))
    # 92 the match's rules (state 57, optionMenuItems): 2 back to 52, 172 / 173 scroll the current
    # game's rules (countText2: 5, window 40, 56, 310 x 140); footerText2 (T184 or T636) the title.
    out[92] = keyed([(200, 214, 2, BUTTON, -1), (375, 80, 172, SMALL, 0), (375, 170, 173, SMALL, 0)],
                    rect(0, 0, 400, 240, 0x203040), dict([(7, title(20))] + list(zip((4, 5, 6), scrolled(40, 56, 310, 140, 19)))))
    # 100 (state 55, from help) and 106 (state 56, from the match's help), mainMenuItems: 2 back,
    # 174 / 175 turn the pages 101 .. 105 (selectedOption), drawn over them: a picture and the
    # page's own number as its text (the help texts are not known).
    for i in (100, 106):
        out[i] = keyed([(200, 214, 2, BUTTON, -1), (40, 110, 174, SMALL, 0), (360, 110, 175, SMALL, 0)],
                       rect(0, 0, 400, 240, 0x203040), {7: title(0, 67)})
    for page in range(101, 106):
        out[page] = assemble([picture(200, 100, frame=page - 101), text(0, 150, 400, 16, page)], {})
    # 107 the match's help (state 52, resultCommands): 184 the rules (57), 67 the pages (56), 2 back
    # to the pause menu; 2 is 184's label (636 in the season), after its button 1 that it is drawn over.
    keys = [button(200, 69 + 32 * k, k) for k in range(3)]
    labels = [text(110, 56 + 32 * k, 180, 26, label, link=keys[k]) for k, label in enumerate((184, 67, 2))]
    out[107] = assemble([rect(0, 0, 400, 240, 0x203040), keys[0], labels[0], title(0)] + keys[1:] + labels[1:], {})
    # 96 the about screen's background (state 45, drawn once into the shot image): the title (68)
    # and the window (y 63, 132 high) that the version text (T127) scrolls through; 85 its items
    # (creditsCommands): 172 / 173 held turn and speed the scroll, 2 back to the options, 56 on (to
    # 63 after a season's end, else the main menu); only one of 2 / 56 is enabled, the other's label
    # (3 / 5) hidden.
    out[96] = assemble([rect(0, 0, 400, 240, 0x203040), text(0, 24, 400, 24, 68, font=1, layer=1),
                        rect(0, 63, 400, 132, 0x102030)], {})
    keys = [button(375, 90, 0, SMALL), button(375, 170, 1, SMALL), button(200, 218, 2), button(200, 218, 3)]
    labels = [text(k.x - w // 2, k.y - 13, w, 26, label, link=k) for k, w, label in zip(keys, (40, 40, 180, 180), (172, 173, 2, 56))]
    out[85] = assemble(keys[:3] + [labels[2], keys[3], labels[3]] + labels[:2], {})


def pair_layouts(out):
    """Main-menu item 377: the game type (29, state 24) and the two picked sides (63, state 8, over
    45 and the panels 61 / 62)."""
    # 29 game type (state 24, cameraPos): 174 / 175 step the type (titleText, subtitleText, picture
    # 8 with frame counterA - 159), 2 back, 4 and 376 go on to the two sides. HUD bar 97 on top.
    out[29] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 24, 400, 20, source=2, font=1, layer=1),
                        text(0, 44, 400, 16, source=3), button(40, 100, 0, SMALL), text(20, 87, 40, 26, 174),
                        button(360, 100, 1, SMALL), text(340, 87, 40, 26, 175)],
                       {8: picture(200, 100), 9: button(105, 200, 2), 10: text(15, 187, 180, 26, 2),
                        11: button(295, 200, 3), 12: text(205, 187, 180, 26, 4),
                        13: button(200, 150, 4), 14: text(110, 137, 180, 26, 376)})
    # 63 the two sides (state 8, confirmMenuItems): 0 / 1 step the first side (titleText over panel
    # 61), 2 / 3 the second (subtitleText over panel 62; disabled, so not drawn, until the first is
    # confirmed), 5 confirms (7, its label hintText; animations 48 / 49, then 34 / 35), 6 goes back
    # (8, animations 11 / 12, then 68 / 69; its label 12 reads 2, then 629). 13 stands in the empty
    # second panel until a second side is shown; 15 marks the first panel while it is picked, 14
    # the second. 0 the game type (countText).
    arrows = [button(20, 125, 0, SMALL), button(180, 125, 1, SMALL), button(226, 125, 2, SMALL), button(380, 125, 3, SMALL)]
    confirm, back = button(295, 222, 4, anims=(48, 49, 49)), button(105, 222, 5, anims=(11, 12, 12))
    out[63] = assemble([text(0, 2, 400, 16, source=8), text(40, 36, 120, 18, source=2, font=1, layer=1),
                        text(246, 36, 120, 18, source=3, font=1, layer=1)] + arrows + [confirm, back],
                       {9: text(0, 112, 40, 26, 0, link=arrows[0]), 10: text(160, 112, 40, 26, 1, link=arrows[1]),
                        11: text(205, 209, 180, 26, source=5, link=confirm), 12: text(15, 209, 180, 26, 2, link=back),
                        13: picture(306, 125, BADGE), 14: picture(306, 200, BAR, shown=0), 15: picture(100, 200, BAR),
                        16: text(206, 112, 40, 26, 2, link=arrows[2]), 17: text(360, 112, 40, 26, 3, link=arrows[3])})


def tutorial_layouts(out):
    """The tutorials (help, state 26's start: the match in gameMode2 5, screens of updateState)."""
    # 65 a tutorial step's text (512, showText: hintText, source 5), over the table; a tap goes on.
    # Records 0 and 1 move 40 to the left while the player's side (1) is at the table.
    out[65] = assemble([rect(110, 26, 260, 70, 0x203050), text(110, 26, 260, 70, source=5)], {})
    # 66 the step's pointers (refreshFlags shows the cells listed for the step, field 10), drawn over
    # the aiming (520, layout 6) and spin (620, layout 12) screens: 0 / 1 turn the cue, 2 spin, 3 power,
    # 4 / 6 the spin modes 179 / 186, 7 / 8 the table (aim by touch); 12 the items (6), 15 the guide
    # (543) in the items menu 81 (section 5).
    cells = {0: (24, 186), 1: (68, 186), 2: (112, 186), 3: (156, 186), 4: (112, 186), 6: (24, 186),
             7: (200, 60), 8: (200, 150), 12: (68, 216), 15: (290, 110)}
    out[66] = assemble([], dict((i, picture(x, y - 24, BADGE, shown=0)) for i, (x, y) in cells.items()))
    # 34 the retry offer after a failed step (670, keyMapJ): 6 tries again, 7 leaves.
    out[34] = overlay([(110, 130, 6, BUTTON), (290, 130, 7, BUTTON)])


def image(x, y, index):
    """212: one of the "/6" images (field 5), drawn with its top left corner at x, y."""
    return Rec(212, x, y, lambda ids: u8(index) + u8(0))


INTRO = 63                      # "/7" slot of the match intro's sheet (layout 16.3)


def intro_sheet(marks):
    """The match intro's sheet (screen 505 without a script): nothing drawn, every frame holds a
    marker part (module type 253) per place of layout 16's records 0, 1 and 2 (getEntryPairs);
    animations 34 and 35 (the two sides' turns) run once, one frame each."""
    fmodules = [(0, x, y, 0) for x, y in marks]
    return sprite([(253, 0, 0, None)], fmodules, [(0, len(fmodules), (0, 0, 1, 1))] * 64,
                  [(k, 1, 0, 0, 0) for k in range(64)], [(k, 1) for k in range(64)], [[0, 0xFF000000]] * PALETTES)


def player(x, y, sprite, anim):
    """205 with frame -2: initScriptSprites gives it a player that runs animation anim once."""
    return Rec(205, x, y, lambda ids: u8(sprite) + u16(-2) + u16(anim) + bytes([0, 0, 1, 0, 0]) + u16(0) * 5 + u8(0))


HIT = 64                        # "/7" slot of a button that only marks where to touch (transparent)


def tile(x, y, index):
    """213: a shop item (drawPuzzle): 5 its name, 6 / 7 / 8 its picture (sprite, frame, palette),
    9 the level it needs, 10 its place in the price list, 11 the currency, 12 chosen, 13 state; the
    code sets all but 6, 8 and 10."""
    return Rec(213, x, y, lambda ids: b''.join(u16(v) for v in (0, BADGE, 0, 0, 0, index, 0, 0, 0)) + u8(0))


def line(x, y, w, h):
    """202: a translucent bar (alpha 200, white until the code recolours it, drawn: field 11)."""
    return Rec(202, x, y, lambda ids: u16(w) + u16(h) + bytes([200, 255, 255, 255, 1, 0, 0]))


def season_layouts(out):
    """The season (main menu item 379): the team picker, the scripted scenes, the overview and its
    screens."""
    # 76 the team picker's buttons (state 9, teamMenuItems; drawn last, over 45, 61 and 62): 174
    # picks the side shown in the left panel (0), 175 the one in the right panel (1), 2 goes back.
    out[76] = overlay([(100, 214, 174, BUTTON), (306, 214, 175, BUTTON), (200, 24, 2, BUTTON)])
    # 16 a scripted scene (state 46; setupPanels, advanceScript): 0 the scene's "/6" image (the
    # script header's first value), 1 / 2 the two sides (sprite = mapLevelToTile of each side),
    # 4 / 5 the left side's mark and line (titleText), 6 / 7 the right side's (subtitleText); a
    # match intro without a script (screen 505) places 0..2 at the marks of 3's animation 34 / 35.
    out[16] = assemble([image(0, 0, 1), picture(80, 110, 4), picture(320, 110, 5), player(0, 0, INTRO, 34),
                        picture(80, 60, BADGE, shown=0), text(0, 176, 400, 40, source=2, font=1),
                        picture(320, 60, BADGE, shown=0), text(0, 176, 400, 40, source=3, font=1)], {})
    # 23 the season overview (state 27, mainMenuIds): 0 the background strip (sprite 17, 800 pixels
    # wide; x follows the camera),
    # 1 / 2 item 2 (back) and its label; 3..7 items 370..374, one page each, 100 pixels apart on the
    # strip (only the current page's item is enabled; x moves with the camera); 8 / 9 174 and 175
    # turn the page, 10 / 11 their labels; 12 the page's name (titleText), 13 / 14 item 1 (the page's
    # notes, 54) and its label, 15 the page's line (subtitleText) over its item, 16 shown while 54 is
    # open. The HUD bar 97 is drawn over the top.
    keys = [button(105, 214, 0)] + [button(200 + 100 * j, 104, 1 + j) for j in range(5)] + [
        button(28, 104, 6, SMALL), button(372, 104, 7, SMALL), button(295, 214, 8)]
    out[23] = assemble([picture(0, 0, 17), keys[0], text(15, 201, 180, 26, 2, link=keys[0])] + keys[1:8]
                       + [text(8, 91, 40, 26, 174, link=keys[6]), text(352, 91, 40, 26, 175, link=keys[7]),
                          text(0, 22, 400, 20, source=2, font=1, layer=1), keys[8],
                          text(205, 201, 180, 26, 1, link=keys[8]), text(110, 91, 180, 26, source=3),
                          text(0, 168, 400, 16, 630, source=1)], {})
    # 54 the page's notes over the overview (item 1; a release closes them): panel and subtitleText.
    out[54] = assemble([rect(40, 44, 320, 120, 0x203050), text(40, 44, 320, 120, source=3, font=1)], {})
    # 110 a reward (state 27 with a flag to collect): 0 panel, 1 / 2 centerLabel and countText2, 4 the
    # close button (picture at TileMap.CENTER_BUTTON_LOW, frame 62 / 65) and 5 its label, 6 the
    # reward's picture (frame set by the code).
    out[110] = assemble([rect(100, 50, 200, 140, 0x302050), text(100, 56, 200, 20, source=18),
                         text(100, 80, 200, 20, source=19), PAD, picture(194, 171, SMALL, frame=62),
                         text(174, 158, 40, 26, 1), picture(200, 122, frame=14)], {})
    # 77 / 78 the season screens' popups (updateHoverState, hitTest): messageText, and the button
    # pictures at TileMap.DIALOG_BUTTONS (77: records 3 / 4, yes and no) or CENTER_BUTTON (78: 2).
    out[77] = assemble([rect(90, 60, 220, 130, 0x302050), text(90, 66, 220, 76, source=26), PAD,
                        picture(137, 163, SMALL, frame=62), picture(259, 163, SMALL, frame=62),
                        text(117, 150, 40, 26, 6), text(239, 150, 40, 26, 7)], {})
    out[78] = assemble([rect(90, 60, 220, 130, 0x302050), text(90, 66, 220, 76, source=26),
                        picture(194, 163, SMALL, frame=62), text(174, 150, 40, 26, 1)], {})
    # 42 the venue picker (state 36, levelMenuItems): 1 the venue's picture ("/6" image venue + 2),
    # 2 its name (titleText), 3 set by the code and not shown, 4 a mark shown for an open venue,
    # 5 / 7 and 6 / 8 mark and line of the wins (subtitleText) and the level (footerText) still
    # needed; buttons 13 / 14 (174 / 175 step the venue), 15 back, 17 376 (play: the venue's
    # matches), 19 418 (buy the venue) with their labels 16, 18, 20 (the price, hintText) and 21 / 22.
    keys = [button(40, 96, 0, SMALL), button(360, 96, 1, SMALL), button(105, 214, 2), button(295, 214, 3),
            button(200, 180, 4)]
    out[42] = assemble([rect(0, 0, 400, 240, 0x183050), image(0, 0, 2), text(0, 22, 400, 20, source=2, font=1),
                        PAD, picture(300, 96, BADGE, shown=1), picture(30, 142, BADGE, shown=0),
                        picture(30, 158, BADGE, shown=0), text(50, 134, 300, 16, source=3),
                        text(50, 150, 300, 16, source=4)],
                       {13: keys[0], 14: keys[1], 15: keys[2], 16: text(15, 201, 180, 26, 2, link=keys[2]),
                        17: keys[3], 18: text(205, 201, 180, 26, 376, link=keys[3]), 19: keys[4],
                        20: text(110, 167, 180, 26, source=5, link=keys[4]), 21: text(20, 83, 40, 26, 174, link=keys[0]),
                        22: text(340, 83, 40, 26, 175, link=keys[1])})
    # 24 a venue's four matches (state 38, matchMenuItems): 1 the venue's name (hudLabelH), 2 the
    # chosen match's rules (countText), 3 its rewards (bonusText); 4..7 the four matches (the code
    # sets their look: 11, 12 chosen) and 8 / 9 back and 376 (play the chosen match); labels 10,
    # 11, 12, 14 (the matches' names, titleText .. hintText), 13 (back) and 22 (play; both hidden
    # under a popup); 16..19 a mark per match, shown once it is won (ballOwned); 26 the chosen
    # match's picture (frame set by the code).
    keys = [button(105, 56 + 30 * k, k) for k in range(4)] + [button(105, 214, 4), button(295, 214, 5)]
    out[24] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 22, 400, 20, source=6, font=1),
                        text(210, 42, 180, 16, source=8), text(210, 130, 180, 50, source=9)] + keys
                       + [text(15, 43 + 30 * k, 180, 26, source=2 + k, link=keys[k]) for k in range(3)]
                       + [text(15, 201, 180, 26, 2, link=keys[4]), text(15, 133, 180, 26, source=5, link=keys[3])],
                       dict([(16 + k, picture(205, 56 + 30 * k, BADGE, shown=0)) for k in range(4)]
                            + [(22, text(205, 201, 180, 26, 376, link=keys[5])), (26, picture(300, 96, frame=0))]))
    # 56 the bet before a season match (screen 509, opponentItems): 1 the coins (footerText), 2 the
    # bet (hintText); 174 / 175 lower and raise it, 1 pays it and starts, pause; 6 a coin mark.
    out[56] = overlay([(140, 110, 174, SMALL), (260, 110, 175, SMALL), (200, 150, 1, BUTTON), PAUSE_AT],
                      {0: rect(90, 30, 220, 140, 0x203050), 1: text(90, 36, 220, 20, source=4),
                       2: text(90, 64, 220, 24, source=5, font=1), 6: picture(200, 110, BADGE)})
    # 59 / 60 the toss of a season match's rule set 1 (screens 710 / 711): 59 443 and 444 choose a
    # face, pause; 60 1 / 2 the two faces (the chosen one's height set to 71), 7 the coin, played
    # once (frame -2: initScriptSprites gives it a player; the code sets its animation, the face).
    out[59] = overlay([(110, 120, 443, BUTTON), (290, 120, 444, BUTTON), PAUSE_AT])
    out[60] = assemble([PAD, rect(60, 60, 100, 40, 0x305080), rect(240, 60, 100, 40, 0x305080)],
                       {5: text(60, 60, 100, 40, 443), 6: text(240, 60, 100, 40, 444), 7: picture(200, 150, frame=-2)})
    # 87 the season's achievements (state 37, levelMenuIds2), three a page: buttons 174 / 175 (page),
    # 2 (back), 638 (disabled, its label 23 hidden); per row i (6 + 4i) the picture (frame = the
    # achievement), its name and line (titleText / subtitleText, footerText / hintText, hudLabelH /
    # hudLabelI) and a mark shown once it is earned (shownMessages).
    keys = [button(28, 112, 0, SMALL), button(372, 112, 1, SMALL), button(105, 214, 2), button(295, 214, 3)]
    rows = []
    for i in range(3):
        y = 40 + 52 * i
        rows += [picture(76, y + 16, BADGE), text(100, y, 200, 16, source=2 + 2 * i),
                 text(100, y + 16, 200, 16, source=3 + 2 * i), picture(324, y + 16, BADGE, shown=0)]
    out[87] = assemble([rect(0, 0, 400, 240, 0x183050)] + keys + [PAD] + rows
                       + [text(8, 99, 40, 26, 174, link=keys[0]), text(352, 99, 40, 26, 175, link=keys[1]),
                          text(15, 201, 180, 26, 2, link=keys[2])], {23: text(205, 201, 180, 26, 638, link=keys[3])})
    # 32 a map's challenges (state 42, keyMapF), four a page: buttons 5..8 play challenge 0..3
    # (looks 65..67 set by the code; disabled until bought), 17..20 buy them (4..7), 25 / 26 the
    # previous / next page (8 / 9), 43..45 the page tabs (10..12, disabled, looks 6 / 7), 46 back
    # (13) with its label 47; 9..12 the challenges' names (string set by the code), 13..16 the
    # bought ones' names, 21..24 their state (frame 0..2), 29..32 the prices (titleText .. hintText,
    # hidden), 33..36 and 37..40 the buy labels and coin marks (hidden); 1 the map (footerText2).
    keys = [button(60 + 93 * k, 78, k, SMALL) for k in range(4)]
    buys = [button(60 + 93 * k, 150, 4 + k, SMALL) for k in range(4)]
    out[32] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 22, 400, 20, source=20, font=1)],
                       dict([(5 + k, keys[k]) for k in range(4)]
                            + [(9 + k, text(14 + 93 * k, 96, 92, 16, 471 + k)) for k in range(4)]
                            + [(13 + k, text(14 + 93 * k, 112, 92, 16, 322 + k)) for k in range(4)]
                            + [(17 + k, buys[k]) for k in range(4)]
                            + [(21 + k, picture(60 + 93 * k, 52, BADGE, frame=2)) for k in range(4)]
                            + [(25, button(28, 186, 8, SMALL)), (26, button(372, 186, 9, SMALL)),
                               (27, text(8, 173, 40, 26, 172)), (28, text(352, 173, 40, 26, 173))]
                            + [(29 + k, text(14 + 93 * k, 128, 92, 16, source=2 + k)) for k in range(4)]
                            + [(33 + k, text(40 + 93 * k, 137, 40, 26, 418, link=buys[k])) for k in range(4)]
                            + [(37 + k, picture(88 + 93 * k, 150, BADGE)) for k in range(4)]
                            + [(41, PAD), (42, PAD)]
                            + [(43 + k, button(160 + 40 * k, 186, 10 + k, SMALL)) for k in range(3)]
                            + [(46, button(105, 214, 13)), (47, text(15, 201, 180, 26, 2))]))
    # 51 the cup's bracket (state 43, bracketCommands): 5 / 7 items 2 (give up: the 77 popup) and 376
    # (the next match; the final moves it and sets its looks 48 / 49) with labels 6 / 8; 9..35 the
    # bracket's lines (202, recoloured from levelTable: first round 0..15, second 16..23, last
    # 24..26); per first-round place i (left 0..3, right 4..7) 36 + 4i its frame (palette 1 once
    # out), 37 + 4i set by the code and not shown, 38 + 4i a mark shown once out, 39 + 4i the team
    # (frame = team, palette 1 once out); 71 the cup, shown after the final; 72..79 the teams' names
    # (titleText .. bonusText), 1 / 2 the caption and the champion (hudLabelM / hudLabelL).
    places = [(50, 60 + 36 * i) for i in range(4)] + [(350, 60 + 36 * i) for i in range(4)]
    lines = []
    for i, (x, y) in enumerate(places):
        lx = 96 if i < 4 else 286
        lines += [line(lx, y - 1, 18, 2), line(lx + (16 if i < 4 else 0), y + (0 if i % 2 == 0 else -18), 2, 18)]
    lines += [line(114 if k < 2 else 268, 77 + 72 * (k % 2), 24, 2) for k in range(4)]
    lines += [line(136 if k < 2 else 266, 77 + 18 * (k % 2), 2, 54 if k % 2 == 0 else 18) for k in range(4)]
    lines += [line(138, 95, 20, 2), line(242, 95, 20, 2), line(199, 126, 2, 14)]
    keys = [button(105, 214, 0), button(295, 214, 1)]
    team = []
    for i, (x, y) in enumerate(places):
        team += [picture(x, y, BAR, own_palette=1), PAD, picture(x + 40, y, BADGE, shown=0),
                 picture(x - 30, y, SMALL, own_palette=1)]
    out[51] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 22, 400, 16, source=11),
                        text(0, 38, 400, 16, source=10, font=1), PAD, PAD, keys[0],
                        text(15, 201, 180, 26, 2, link=keys[0]), keys[1], text(205, 201, 180, 26, 376, link=keys[1])]
                       + lines + team,
                       dict([(71, picture(200, 150, BADGE, shown=0))]
                            + [(72 + i, text(x - 20, y + 8, 80, 14, source=2 + i)) for i, (x, y) in enumerate(places)]))
    # 84 the middle of the bracket, drawn clipped to 159, 64, 82, 62: the cup's picture (sprite 11
    # frame 3, which processAnimData turns into the champion's side after the final).
    out[84] = assemble([picture(200, 95, 11, frame=3)], {})
    # 67 the shop (state 28, levelIds2): 3..7 the four categories and 4 (the buy screen; disabled,
    # hidden) with their labels 8..12 (palettes set by the code) and marks 13..17; 18..23 the six
    # items (213 tiles) and 24..29 their buttons (5..10; transparent, looks set by the code), 30 back
    # (11) with its label 36; 1 / 2 the category or item (firstOption / countText2), 33 its price
    # (centerLabel), 31 / 32 marks shown for a chosen item.
    tabs = [button(40 + 72 * k, 34, k, SMALL) for k in range(4)] + [button(356, 34, 4, SMALL, disabled=-1)]
    places = [(80 + 120 * (k % 3), 100 + 68 * (k // 3)) for k in range(6)]
    out[67] = assemble([rect(0, 0, 400, 240, 0x183050), text(60, 204, 300, 12, source=17),
                        text(60, 216, 300, 12, source=19)] + tabs
                       + [text(b.x - 20, 21, 40, 26, 387 + k, link=b) for k, b in enumerate(tabs[:4])]
                       + [text(336, 21, 40, 26, 651, link=tabs[4])]
                       + [picture(b.x + 30, 34, BADGE) for b in tabs]
                       + [tile(x, y, k) for k, (x, y) in enumerate(places)]
                       + [button(x, y, 5 + k, HIT) for k, (x, y) in enumerate(places)]
                       + [button(28, 226, 11, SMALL), picture(370, 210, BADGE, shown=0), picture(370, 230, BADGE, shown=0),
                          text(60, 228, 300, 12, source=18)],
                       {36: text(8, 213, 40, 26, 2)})
    # 79 a shop popup with two buttons, of which the first opens the buy screen; 82 the first
    # match's shop hint: 0 shown while it is up (getSlot), 2 its line (messageText).
    out[79] = assemble([rect(90, 60, 220, 130, 0x302050), text(90, 66, 220, 76, source=26), PAD,
                        picture(137, 163, SMALL, frame=62), picture(259, 163, SMALL, frame=62),
                        text(117, 150, 40, 26, 6), text(239, 150, 40, 26, 7)], {})
    out[82] = assemble([picture(200, 228, BAR, shown=0), PAD, text(0, 216, 400, 24, source=26)], {})
    # 108 the season's end (state 58, after script 15; drawn once into the shot image): 1 the
    # season's side (hudLabelV), 2 / 3 the pictures of side 0 / 1 (the code hides the other side's);
    # 109 its items (colMenuIds): 6 and 7 both go on to the about screen (45).
    out[108] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 24, 400, 24, source=21, font=1, layer=1),
                         picture(200, 110, frame=0), picture(200, 110, frame=1)], {})
    out[109] = overlay([(105, 214, 6, BUTTON), (295, 214, 7, BUTTON)])
    # 31 the challenge maps (state 41, keyMapE): 2 back, 4 and 376 open the map's challenges (42),
    # 174 / 175 step the map; 11 its name (titleText), 13 its picture (frame = map + 7).
    keys = [button(105, 214, 0), button(200, 176, 1), button(28, 104, 2, SMALL), button(372, 104, 3, SMALL),
            button(295, 214, 4)]
    out[31] = assemble([rect(0, 0, 400, 240, 0x183050)] + keys
                       + [text(15, 201, 180, 26, 2, link=keys[0]), text(110, 163, 180, 26, 4, link=keys[1]),
                          text(8, 91, 40, 26, 174, link=keys[2]), text(352, 91, 40, 26, 175, link=keys[3]),
                          text(205, 201, 180, 26, 376, link=keys[4]), text(0, 22, 400, 20, source=2, font=1)],
                       {13: picture(200, 100, frame=7)})


def scripts():
    """Scripts 0..15 of "/12" (loadScript): script 0 opens the season, 2t + 2 / 2t + 3 come before
    and after table t (findNextAction), 15 is the last. Each has the header row (opcode 1: the scene
    image, the two sides, 0 = the player's and 1 = the other, as resolveSide reads them), then one
    line per side (opcode 2: speaker 0 / 1, u16 text id), each shown until a tap. Script 0 has a
    third line: row 3 is where advanceScript goes on with script 1 once the first match's last
    challenge is done (config[5])."""
    def line(k, who, n):
        return u8(2) + u8(who) + u16(3200 + 3 * k + n)
    return [u8(1) + u8(1) + u8(0) + u8(1) + line(k, 0, 0) + line(k, 1, 1) + (line(k, 0, 2) if k == 0 else b'')
            for k in range(16)]


# Item codes of the lists the handlers pass to initList (GameEngine2), in slot order.
MAIN_ITEMS = [375, 379, 377, 378, 65, 70, 66, 62]                   # shopMenuItems (state 6)
OPTION_ITEMS = [0, ('src', 3), 2, 9, 68, ('src', 4), 3, None]       # quitMenuItems (state 11);
OPTION_ITEMS_SAVED = [0, ('src', 3), 2, 75, 68, ('src', 4), 3, None, 9]   # levelMenuIds; item 7
#   (0x80001400) is always disabled
QUICK_ITEMS = [0, 1, 50, 51, 52, 4, 5]                              # menuLayoutA (state 22)


def layouts():
    """118 layouts; the screens on the way from the title to a quick match have their records."""
    out = [b''] * 118
    # 1 title (state 5): green field, the game name (text 0) and blinking "touch to start" (630).
    out[1] = assemble([rect(0, 0, 400, 240, 0x0A5A28), text(0, 40, 400, 40, 0, font=1, layer=1),
                       text(0, 180, 400, 20, 630, source=1)], {})
    # 2 / 99 main menu (state 6): 8 items; 20 a picture shown when progress exists; 24 the label of
    # item 7, hidden when it is disabled.
    for i in (2, 99):
        out[i] = screen(0, items=MAIN_ITEMS, at={24: 7}, extra={20: picture(380, 14, BADGE, shown=0)})
    # 43 exit dialog (state 7): 2 = the question (titleText), items 6 (quit) and 7 (back).
    out[43] = screen(None, 0x402020, [6, 7], top=110, extra={2: text(0, 60, 400, 24, source=2, font=1, layer=1)})
    # 72 message with one item (state 31, backMenuItems): 2 = the message (titleText), item 1 goes on.
    out[72] = screen(None, 0x402020, [1], top=110, extra={2: text(0, 60, 400, 24, source=2, font=1, layer=1)})
    # 27 new-game confirmation (state 59): items 6 (clear progress) and 7 (back).
    out[27] = screen(27, 0x402020, [6, 7], top=110)
    # 25 / 112 options (state 11, nothing saved), 114 / 115 (something saved); the HUD bar 97 is
    # drawn over the top 20 pixels. Item 1 shows the sound state (subtitleText), item 637 the
    # second option (footerText), hintText (source 5) runs along the bottom.
    for i, items in ((25, OPTION_ITEMS), (112, OPTION_ITEMS), (114, OPTION_ITEMS_SAVED), (115, OPTION_ITEMS_SAVED)):
        out[i] = screen(('src', 2), 0x203040, items, rows=5, top=56,
                        extra={50: text(0, 222, 400, 16, source=5)})
    # 116 sound (state 12, confirmMenuIds): 613 effects and 614 music with their on/off texts
    # (titleText, subtitleText), 2 back to the options.
    out[116] = screen(None, 0x203040, [('src', 2), ('src', 3), 2], top=56)
    # 91 in-game options (state 20, settingsItems): 29 the sound settings, 74 and 637 the two toggles
    # (centerLabel, firstOption), 2 back; countText2 the title. 117 in-game sound (state 60,
    # confirmMenuIds): 613, 614 (countText2, centerLabel), 2 back. HUD bar 97 on top of both.
    out[91] = screen(('src', 19), 0x203040, [29, ('src', 18), ('src', 17), 2], top=56)
    out[117] = screen(None, 0x203040, [('src', 19), ('src', 18), 2], top=56)
    # 93 language (state 14): items 9990..9992 the three visible languages (texts from firstOption,
    # centerLabel, countText2 at 12..14, font set by refreshCursor), 172 / 173 scroll, 2 back
    # (its label 16 is hidden unless entered from the options); 5 the title (footerText2).
    rows = [button(200, 60 + 36 * k, k) for k in range(3)]
    out[93] = assemble([rect(0, 0, 400, 240, 0x203040)] + rows + [
        button(360, 78, 3, SMALL), button(360, 150, 4, SMALL), button(200, 206, 5)],
        {5: text(0, 8, 400, 24, source=20), 9: text(340, 65, 40, 26, 172),
         10: text(340, 137, 40, 26, 173), 12: text(110, 46, 180, 28, source=17, font=1),
         13: text(110, 82, 180, 28, source=18, font=1), 14: text(110, 118, 180, 28, source=19, font=1),
         16: text(110, 192, 180, 28, 2)})
    # 26 quick match set-up (state 22): 0 / 1 step the game type (titleText, subtitleText, picture
    # 9 with frame counterA - 159), 50..52 the variant (records 12..14, animation 12 = chosen),
    # 4 starts, 5 goes back; footerText names the mode. HUD bar 97 on top.
    out[26] = assemble([rect(0, 0, 400, 240, 0x183050), text(0, 24, 400, 20, source=2, font=1, layer=1),
                        text(0, 44, 400, 16, source=3), text(0, 222, 400, 16, source=4),
                        button(40, 100, 0, SMALL), text(20, 87, 40, 26, 0),
                        button(360, 100, 1, SMALL), text(340, 87, 40, 26, 1), PAD],
                       {9: picture(200, 100), 12: button(90, 150, 2, SMALL), 13: button(200, 150, 3, SMALL),
                        14: button(310, 150, 4, SMALL), 15: text(70, 137, 40, 26, 50),
                        16: text(180, 137, 40, 26, 51), 17: text(290, 137, 40, 26, 52),
                        18: button(105, 195, 5), 19: text(15, 182, 180, 26, 4),
                        20: button(295, 195, 6), 21: text(205, 182, 180, 26, 5)})
    # 69 unlock code (state 30): keys 1..9, 0 (slots 0..9), 10 delete, 11 clear, the five digit
    # places 12..16 (always disabled but shown; records 30..34, animation 8 = the place being
    # entered), 17 retry (label 43, palette 1 while pressed), 18 back, 19 confirm (label 45, shown
    # once five digits are in). The digits show hintText, firstOption, centerLabel, countText2 =
    # sources 5, 6, 17, 18, 19. HUD bar 97 on top.
    keys = [button(100 + 45 * (k % 3), 92 + 30 * (k // 3), k, SMALL) for k in range(9)] + [
        button(145, 182, 9, SMALL), button(240, 92, 10, SMALL), button(240, 122, 11, SMALL)]
    places = [button(110 + 45 * k, 48, 12 + k, SMALL, disabled=0) for k in range(5)]
    tail = [button(310, 152, 17, SMALL), button(105, 220, 18), button(295, 220, 19)]
    out[69] = assemble([rect(0, 0, 400, 240, 0x203040), text(0, 20, 400, 14, 2)] + keys
                       + [text(b.x - 20, b.y - 13, 40, 26, d) for b, d in zip(keys, list(range(1, 10)) + [0, 10, 11])]
                       + [PAD] * 5 + [text(90 + 45 * k, 35, 40, 26, source=src, font=1) for k, src in ((0, 5), (1, 6), (2, 17), (3, 18), (4, 19))]
                       + tail + [text(15, 207, 180, 26, 18)],
                       dict([(30 + k, b) for k, b in enumerate(places)]
                            + [(43, text(290, 139, 40, 26, 17, layer=6)), (45, text(205, 207, 180, 26, 19))]))
    # 97 HUD bar over the options and set-up screens (updateHud): side name, level, experience,
    # coins; 3 the experience bar (frame 0..64), 8 the side's flag (frame side + 12, hidden
    # without a side), 2 / 5 pictures shown for one language only, 12 / 13 texts moved for others.
    out[97] = assemble([rect(0, 0, 400, 20, 0x101010), text(4, 2, 96, 16, source=21)],
                       {2: picture(120, 10, SMALL, shown=0), 3: picture(170, 10, BAR), 4: text(206, 2, 40, 16, source=22),
                        5: picture(250, 10, SMALL, shown=0), 6: text(246, 2, 80, 16, source=23),
                        8: picture(390, 10, SMALL), 12: text(300, 2, 40, 16, source=24),
                        13: text(340, 2, 40, 16, source=25, layer=1)})
    # 4 match intro (state 4 towards a match): the two sides (1 slides in from the left, 2 from the
    # right), 3 the banner dropping to y 150, 8 / 9 the side names (titleText, subtitleText) shown
    # after the slide, 10 the hint (footerText), 11 a picture the match loading hides.
    out[4] = assemble([rect(0, 0, 400, 240, 0x102040)],
                      {1: picture(-80, 90), 2: picture(480, 90), 3: picture(200, -42, BAR),
                       8: text(0, 150, 200, 20, source=2, font=1, layer=1),
                       9: text(200, 150, 200, 20, source=3, font=1, layer=1),
                       10: text(0, 200, 400, 16, source=4), 11: picture(200, 120, shown=1)})
    # 45 the side pickers' background (state 8: two picks, state 9: the season's team); 61 / 62 the
    # two panels (drawn clipped to 40, 56, 120, 138 and 246, 56, 120, 138): one picture per side
    # 0..11, only the picked one shown (setRowSelection).
    out[45] = assemble([rect(0, 0, 400, 240, 0x183050)], {})
    for i, cx in ((61, 100), (62, 306)):
        out[i] = assemble([picture(cx, 125, frame=k, shown=0) for k in range(12)], {})
    match_layouts(out)
    help_layouts(out)
    pair_layouts(out)
    tutorial_layouts(out)
    season_layouts(out)
    # 57 loading background.
    out[57] = assemble([rect(0, 0, 400, 240, 0x102040)], {})
    return out

# ---------------------------------------------------------------- point tables (loadTables)
# Table = entries of 8 header bytes (type, 2 unused, u16 x, u16 y, point count) and u16 points.
# World units: the play field spans x 123..408, y 123..677 (GameEngine2.15).

def entry(x, y, points=(0,) * 8, kind=0):
    return u8(kind) + u16(0) + u16(x) + u16(y) + u8(len(points)) + b''.join(u16(p) for p in points)


# The table, in these units (GameEngine2.loadSprite(level, index, opcode) puts an entry at world
# (x, -y); the screen shows x / 2 - 41 down and 400 - y / 2 + camera across): the cushion faces
# are x = 123 and 408, y = 123 and 677 (the field initLevel accepts balls in); ball diameter 17
# (TileMap.COLLISION_RADIUS); pockets 0 top-left, 1 top-right, 2 middle-left, 3 middle-right,
# 4 bottom-left, 5 bottom-right ("top" = small y; 2 and 3 are the middle pockets GameObject aims at).
LEFT, RIGHT, TOP, BOTTOM, MIDDLE = 123, 408, 123, 677, 400
MOUTH, HALF_GAP = 20, 14       # a corner pocket's mouth starts 20 from the corner; a middle one is 28 wide
POCKETS = [(LEFT - 3, TOP - 3, -10, -10), (RIGHT + 3, TOP - 3, 10, -10), (LEFT - 6, MIDDLE, -12, 0),
           (RIGHT + 6, MIDDLE, 12, 0), (LEFT - 3, BOTTOM + 3, -10, 10), (RIGHT + 3, BOTTOM + 3, 10, 10)]


def walls():
    """Table 1, the cushion line as loadSprite(1, i, 26) reads it: 25 points, each segment from the
    previous point; segment 4k -> 4k + 1 is cushion face k (the secondary list, wallObjects 18..23),
    the three after it are the jaw, back and jaw of pocket k (wallObjects 3k..3k + 2). Faces go round
    clockwise (top, right upper, right lower, bottom, left lower, left upper), so each segment's
    normal (rotate90 of its direction) points out of the table, and the pockets in between are
    1 (top-right), 3, 5, 4, 2, 0 - as TileMap.FRAME_STARTS / FRAME_DIRECTIONS pair them. The face
    ends are the 12 corner posts (GameObject's cushion masks take posts 0..5 as the table's x and
    y thresholds); the other points carry flag 2 (point 4) and make no post."""
    L, R, T, B, M, m, h = LEFT, RIGHT, TOP, BOTTOM, MIDDLE, MOUTH, HALF_GAP
    faces = [((L + m, T), (R - m, T)), ((R, T + m), (R, M - h)), ((R, M + h), (R, B - m)),
             ((R - m, B), (L + m, B)), ((L, B - m), (L, M + h)), ((L, M - h), (L, T + m))]
    backs = [((R - m + 6, T - 10), (R + 10, T + m - 6)), ((R + 10, M - h + 2), (R + 10, M + h - 2)),
             ((R + 10, B - m + 6), (R - m + 6, B + 10)), ((L + m - 6, B + 10), (L - 10, B - m + 6)),
             ((L - 10, M + h - 2), (L - 10, M - h + 2)), ((L - 10, T + m - 6), (L + m - 6, T - 10))]
    points = []
    for face, back in zip(faces, backs):
        points += [(face[0], 0), (face[1], 0), (back[0], 2), (back[1], 2)]
    points.append((faces[0][0], 2))
    return [entry(x, y, (0, 0, 0, 0, flag)) for (x, y), flag in points]


def rack():
    """The 16 balls of a map (entry i = ball i, point 0 = its number, read as the ball's level):
    the cue ball on the head spot, 1..15 in a triangle behind the foot spot, 8 in the middle."""
    order = [1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 7, 14, 15]
    cx, apex = (LEFT + RIGHT) // 2, 259     # the apex on the foot spot (TileMap.PANEL_RIGHT / PANEL_OFFSET)
    spots = [(int(cx + 17.5 * (c - r / 2.0)), apex - 15 * r) for r in range(5) for c in range(r + 1)]
    where = dict(zip(order, spots))
    where[0] = (270, 600)           # where screen 590 puts the cue ball (boundsMin 4423680, -9830400)
    return [entry(where[i][0], where[i][1], (i,) + (0,) * 7) for i in range(16)]


def lag():
    """Map 2, the lag for the break (initLevel while canMove is false): the cue ball and ball 8 (the
    second lag ball, hidden until the first lag is played, then the cue ball goes back to its spot)
    on the cue ball's spot; the other balls off the table (not alive, left pocketed)."""
    return [entry(270, 600, (i,) + (0,) * 7) if i in (0, 8) else entry(0, 0, (i,) + (0,) * 7) for i in range(16)]


def point_tables():
    """63 tables (loadTables): 0 = the pocket markers 0..5 (loadSprite(0, i, 25): the ball drops
    within 18 of one; points 5 / 6 give the point inside the pocket) and the computer player's 8
    cushion aim points 6..13 (opcode 99, paired with wallObjects FRAME_STARTS), 1 = the cushions,
    62 = 15 rows of computer-player settings (mapVariant 0..14; configValues 5.. are percentages,
    13 and 14 are divisors, 24..27 the power ranges of setLevelVolume's -2 / -3 shots), 2 the lag,
    every other table a map: the rack (also read at load as table 4)."""
    m = MOUTH
    aims = [(RIGHT - m - 4, TOP + 4), (RIGHT - 4, TOP + m + 4), (RIGHT - 4, BOTTOM - m - 4), (RIGHT - m - 4, BOTTOM - 4),
            (LEFT + m + 4, BOTTOM - 4), (LEFT + 4, BOTTOM - m - 4), (LEFT + 4, TOP + m + 4), (LEFT + m + 4, TOP + 4)]
    markers = [entry(x, y, (0, 0, 0, 0, 0, dx & 0xFFFF, dy & 0xFFFF, 0)) for x, y, dx, dy in POCKETS]
    settings = (0, 0, 100, 100, 50, 50, 45, 0, 100, 50, 100, 100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50, 80, 50, 80)
    tables = []
    for t in range(63):
        if t == 0:
            rows = markers + [entry(x, y) for x, y in aims]
        elif t == 1:
            rows = walls()
        elif t == 62:
            rows = [entry((LEFT + RIGHT) // 2, TOP + 3 * (BOTTOM - TOP) // 4, settings) for _ in range(15)]
        elif t == 2:
            rows = lag()
        else:
            rows = rack()
        tables.append(b''.join(rows))
    tutorial_tables(tables)
    return tables


def tutorial_tables(tables):
    """The tables of the tutorials (initLevel in gameMode2 5: section = cooldown 0..5 -> maps 7..11,
    61): the cue ball and the balls the steps name (the rules of GameEngine2.handleKeyEvent state 21
    want ball 3 pocketed, in section 4 ball 1, in section 5 ball 9 after ball 4 is hit first, the
    masks initLevel gives map 61; sections 2 and 3 first aim at ball 9, section 5 at ball 5 and its
    step waits for the aim on ball 4, which stands between the cue ball and 9); a ball off the field
    is not on the table.
    The cue ball and ball 3 stand on the diagonal into pocket 1, ball 3 in its mouth (398, 133), so a
    shot that reaches it pockets it; ball 9 stands between them in sections 2 and 3. Ball 1, where
    the aiming screen first points the cue (aimAt(1)), stands 13 degrees off that line (in section 4
    it is the ball in the mouth; section 5 has ball 5 there instead)."""
    line = lambda d: (398 - d, 133 + d)
    for table, balls in ((7, {3: line(0)}), (8, {3: line(0)}), (9, {9: line(65), 3: line(0)}),
                         (10, {9: line(55), 3: line(0)}), (11, {1: line(0)}), (61, {1: (0, 0), 4: line(45), 5: (356, 140), 9: line(0)})):
        balls[0], balls[1] = line(100), balls.get(1, (356, 140))
        tables[table] = b''.join(entry(*(balls.get(i, (0, 0)) + ((i,) + (0,) * 7,))) for i in range(16))

# ---------------------------------------------------------------- the packs

BALLS = [0xFFFFFF, 0xF0D000, 0x2040E0, 0xE02020, 0x8020A0, 0xF08000, 0x10A040, 0x801010,
         0x101010, 0xF0D000, 0x2040E0, 0xE02020, 0x8020A0, 0xF08000, 0x10A040, 0x801010,
         0x808080, 0x40C0C0, 0xC0C040]
PALETTE = [0x3060C0, 0xC06030, 0x30A060, 0xA03090, 0x909030, 0x3090A0, 0xC03050, 0x6050C0,
           0x50A0A0, 0xA07020]       # colours that tell sprite slots apart


def packs():
    out = {}
    # "/0": string table (loadStringTable): count byte, then length byte + bytes per string.
    # Entry 0 names the MIME type of every sound in "/3".
    table = [b'audio/x-wav']
    out['0'] = u8(len(table)) + b''.join(u8(len(s)) + s for s in table)
    # "/1": chunk 0 any object (read and dropped), chunk 1 the table sineFixed reads (indices
    # 0..4096): cos(i * 2pi / 16384) in 14-bit fixed point, since sineFixed is even (a < 0 reads -a)
    # and getStepFixed's quotient must rise with the angle for binarySearchIndex (a tangent).
    cosine = [int(round(16384 * math.cos(i * 2 * math.pi / 16384))) for i in range(4097)]
    out['1'] = pack([obj_array(0, [0]), obj_array(2, cosine)])
    # "/2": chunk 0 the glyph map shared by the fonts, chunks 1..3 the fonts (1 large, 2 and 3 small).
    out['2'] = pack([glyph_map(), font(2), font(1), font(1)])
    # "/3": sounds 0..41 (SoundPlayer.loadSampleData), header byte 0 = "/0" entry 0.
    out['3'] = pack([wav(300 + 40 * i) for i in range(42)])
    # "/4": the splash sprite, frame 0 drawn centred at 200,120.
    out['4'] = pack([placeholder(200, 80, 0x2050A0, 'SPLASH')])
    # "/5": 19 PNG images of 128x128, read into int tables (one colour per ball; 9..15 striped).
    out['5'] = pack([png(128, 128, lambda x, y, i=i: BALLS[i] if i < 9 or 32 <= y < 96 else 0xFFFFFF)
                     for i in range(19)])
    # "/6": PNG images 0..13 drawn by layout records 212 (0 background, 9 badge).
    out['6'] = pack([png(400, 240, lambda x, y, c=PALETTE[i % 10]: c) for i in range(14)])
    # "/7": sprites 0..65 of the menus and the match (initSprites, createDefaultSprite).
    # Slots 54..58 are the layouts' badges, buttons, small buttons, pictures and bars (65 frames: the HUD
    # bar 97.3 shows frame 0..64); 37, 61, 62 the match's pause button and spin pad; 1 the cloth and
    # 20, 2, 46, 44, 21, 45, 47, 49 the rails (per game type); 13 (the results' bar frame), 42 (turn
    # indicator) and 50 (message panel) are drawn by the code.
    special = dict((i, rails()) for i in (20, 2, 46, 44, 21, 45, 47, 49))
    special.update({1: cloth(), PAUSE: placeholder(28, 22, PALETTE[3], 'II'), PAD_BALL: disc(64, 0xF0F0F0),
                    DOT: disc(8, 0xE02020), PANEL: placeholder(90, 28, 0x304060), RESULT_BAR: outline(342, 25, 0xFFFFFF),
                    BADGE: placeholder(32, 20, PALETTE[6], '7.54'), BUTTON: button_sprite(180, 26, 70),
                    SMALL: button_sprite(40, 26, 68), PICTURE: placeholder(96, 64, PALETTE[7], '7.57', frames=65),
                    BAR: placeholder(64, 12, PALETTE[4], '', frames=65)})
    # 17 the season overview's strip, five pages 100 pixels apart (layout 23).
    special[17] = panorama(800, 240, 0x284868, [200, 300, 400, 500, 600])
    special[INTRO] = intro_sheet([(0, 0), (80, 110), (320, 110)])
    special[HIT] = drawn(100, 50, lambda x, y: 0, [0])
    out['7'] = pack([special.get(i) or placeholder(48, 24, PALETTE[i % 10], '7.%d' % i) for i in range(66)])
    # "/8": layouts 0..117 (processAnimData, loadTrack), see layouts().
    out['8'] = pack(layouts())
    # "/9": match screen sprites: 0 mainSprite's Animation (fontLayer), 1 / 3 the cue seen
    # from either side (module 0 is mipmapped and drawn turned in strips of 23 x 256 pixels at most:
    # it must stay long and thin), 2 route dots, 4 the 16 effect animators, 5 HUD, 6 icons.
    out['9'] = pack([placeholder(64, 16, 0xE0A020, '9.0'), drawn(100, 4, lambda x, y: 1 if x < 70 else 2, [0xC89650, 0x302018]),
                     placeholder(32, 32, 0xC0C0C0, '9.2'), drawn(100, 4, lambda x, y: 1 if x < 70 else 2, [0xC89650, 0x302018]),
                     placeholder(48, 24, 0x2040A0, '9.4'), placeholder(400, 24, 0x303030, '9.5'),
                     placeholder(24, 24, 0xC04040, '9.6')])
    # "/10": 63 point tables (loadTables), see point_tables().
    out['10'] = pack(point_tables())
    # "/11": chunk 0: 13 computer-player profiles of 50 bytes (loadMapTables): columns 0..6 and 11
    # u32 percentages, 7..10 u32 whole numbers, 12..13 flag bytes. Columns 3..4 are a min..max range.
    row = b''.join(u32(v) for v in (50, 50, 50, 20, 80, 50, 50, 1, 1, 1, 1, 10)) + bytes([1, 1])
    out['11'] = pack([row * 13])
    # "/12": scripts 0..15 (loadScript), see scripts().
    out['12'] = pack(scripts())
    # "/13": the ball marks under the table (drawSelectionMarker: frame = the ball's number, at x 151 or 212, y 214).
    out['13'] = pack([disc(16, 0xF0F0F0)])
    # "/EN" ...: text slots 0..4 (loadSlot, reloadSlot).
    for lang in LANGUAGES:
        out[lang] = pack([text_slot(s, n) for s, n in enumerate(SLOT_SIZES)])
    return out


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    dest = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'src', 'main', 'assets', '400x240')
    os.makedirs(dest, exist_ok=True)
    for name, data in packs().items():
        with open(os.path.join(dest, name), 'wb') as f:
            f.write(data)
    print('wrote %d packs to %s' % (len(packs()), dest))


if __name__ == '__main__':
    main()
