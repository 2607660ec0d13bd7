#!/usr/bin/env python3
"""Makes PLACEHOLDER runtime data for the game: flat-colour images, sprite parts and sheets,
silent sounds, plain level boards, the /lang list and bitmap-font sheets (dot-matrix English
glyphs; the Russian sheets stay blank).
None of it is real art, sound or level design; it only has the shapes the code needs.

Run:  python3 tools/gen_resources.py      (stdlib only; writes into src/main/resources)

Storage (shared with ResourceLoader): every resource id is one classpath file /res/<id>.
  image  -> a PNG
  parts  -> u16 n, n x (u16 srcX, srcY, w, h, s16 offX, offY), then one PNG the parts cut from
  sheet  -> the SpriteSheet binary format that SpriteSheet.load reads
  data   -> level board: int8 rows, then rows x 7 x int32 (big-endian), -1 = empty
  sound  -> a WAV (RIFF) file
Root files: /lang, /gamefont<i>__<code>.png per /lang code, /text__ru.txt (/text__en.txt is written
by someone else).
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def res(rid, data):
    write('res/%d' % rid, data)


# ---------------------------------------------------------------- PNG

def rgba(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)


def png(w, h, rects=(), bg=(0, 0, 0, 0)):
    """RGBA PNG of w x h filled with bg, then with each (x, y, w, h, (r, g, b, a)) rectangle."""
    px = bytearray(bytes(bg) * (w * h))
    for x, y, rw, rh, c in rects:
        line = bytes(c) * rw
        for yy in range(y, y + rh):
            i = (yy * w + x) * 4
            px[i:i + rw * 4] = line
    raw = b''.join(b'\0' + px[r * w * 4:(r + 1) * w * 4] for r in range(h))

    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(w, h, colour, alpha=255):
    return png(w, h, bg=rgba(colour, alpha))


# ---------------------------------------------------------------- parts files

class Atlas:
    """Parts file builder. add() packs a new flat rectangle into the strip; alias() reuses a
    region with other offsets. offX/offY are where SpritePart.draw puts the region's top-left."""

    def __init__(self, width=256):
        self.width, self.x, self.y, self.rowh = width, 0, 0, 0
        self.rects, self.parts = [], []

    def add(self, w, h, colour, ox=0, oy=0, edge=0):
        """edge > 0: only a frame that many px thick, transparent inside."""
        self.width = max(self.width, w)
        if self.x + w > self.width:
            self.x, self.y, self.rowh = 0, self.y + self.rowh, 0
        if edge:
            x, y, c = self.x, self.y, rgba(colour)
            self.rects += [(x, y, w, edge, c), (x, y + h - edge, w, edge, c),
                           (x, y, edge, h, c), (x + w - edge, y, edge, h, c)]
        else:
            self.rects.append((self.x, self.y, w, h, rgba(colour)))
        self.parts.append((self.x, self.y, w, h, ox, oy))
        self.x += w
        self.rowh = max(self.rowh, h)
        return len(self.parts) - 1

    def alias(self, i, ox=None, oy=None):
        sx, sy, w, h, px, py = self.parts[i]
        self.parts.append((sx, sy, w, h, px if ox is None else ox, py if oy is None else oy))
        return len(self.parts) - 1

    def data(self):
        head = struct.pack('>H', len(self.parts))
        head += b''.join(struct.pack('>HHHHhh', *p) for p in self.parts)
        return head + png(self.width, self.y + self.rowh, self.rects)


# ---------------------------------------------------------------- sprite sheets

# Collision points of every ball/tile frame (frame-local, ball drawn at 0..19 x 0..19).
# Cells are 22 px apart in a row and rows 21 px apart; odd rows are shifted 11 px (rowShift
# parity swaps which). So the two balls under a ball sit at dx -11 and +11, dy +21, and the
# gap between rows is 1 px (y 20). MainCanvas/TileUpdater force the sizes to 20/6/10/6 for
# board cells, but the falling piece (cells[0][90]) keeps the sizes stored here.
#  12 hit    ( 0, 0,20,20): the ball itself; hit boxes of neighbours never touch (2 px / 1 px gaps).
#  13 left   ( 1,21, 6, 6): x 1..6 lies only in the lower-left ball (-11..8), not the lower-right
#  15 right  (13,21, 6, 6): x 13..18 lies only in the lower-right ball (11..30);
#            y 21..26 lies inside the row below (21..40) and never in the ball's own row, so
#            isSupported (left on [row+1][col-1|col], right on [row+1][col|col+1]) holds exactly
#            when both lower balls exist, and still holds for the game's placements 2-5 px high.
#            A ball straight above another (same x) touches it with BOTH probes: the
#            "roll off" case of updateShotMotion/dropIntoRow; in a staggered slot they touch two
#            different cells: the "rest on two" case of checkShotHit.
#  14 centre ( 9,17, 2,10): x 9..10, y 17..26 reaches the row below but only the ball straight
#            under it (x -11..8 and 11..30 stay clear), so a shot landing on a ball of the same x
#            takes the state-4 "on top" path (updateFalling -> updateShotMotion rolls it 11 px
#            aside with 108+t / 132+t), and one landing between two balls takes state 5 (seated);
#            it also marks "straight above row 0's cell" in computeMoveCode. Board cells' centre
#            boxes (forced to 10 x 10) are never tested.
BALL_POINTS = [(0, 0, 20, 20, 12), (1, 21, 6, 6, 13), (9, 17, 2, 10, 14), (13, 21, 6, 6, 15)]
# The empty cell (animation 8) keeps the four kinds but far off the board: buildCellBoxes moves
# whatever fillBox gives by cellX/cellY and forces the sizes, so "no points" would leave a
# 20 x 20 box right on the empty cell, and isSupported would take it for a ball.
EMPTY_POINTS = [(-1000, -1000, w, h, k) for x, y, w, h, k in BALL_POINTS]
HOLD = 120   # op of a final "hold" step: 120 frames, so timers keep running past it


class Sheet:
    """SpriteSheet builder. frame(parts, points): parts are (partIndex, dx, dy[, flip]),
    points are (x, y, w, h, kind[, mergeable]). anim(steps, loop): steps are
    (frame, op[, dx, dy, flip]); op = step length in game frames (0 -> 1), loop = flag bit 0.
    A step's dx/dy is read by callers through getDx/getDy (most add it every frame)."""

    def __init__(self):
        self.frames, self.anims = [], []

    def frame(self, parts=(), points=()):
        self.frames.append(([tuple(p) + (0,) * (4 - len(p)) for p in parts],
                            [tuple(q) + (0,) * (6 - len(q)) for q in points]))
        return len(self.frames) - 1

    def anim(self, steps, loop=True):
        self.anims.append((1 if loop else 0, [tuple(s) + (0,) * (5 - len(s)) for s in steps]))
        return len(self.anims) - 1

    def data(self):
        out = bytearray()

        def vu(v):
            assert 0 <= v <= 0xffff
            out.extend(bytes([v]) if v < 255 else b'\xff' + struct.pack('>H', v))

        def vs(v):
            assert -0x8000 <= v <= 0x7fff
            out.extend(struct.pack('>b', v) if -127 <= v <= 127 else b'\x80' + struct.pack('>h', v))

        out.append(0)
        out += struct.pack('>H', len(self.anims))
        cmds = []
        for flags, steps in self.anims:
            assert 0 < len(steps) < 1024
            vu(len(steps))
            cmds += steps
        for flags, steps in self.anims:
            vs(flags)
        for f, op, dx, dy, flip in cmds:
            assert 0 <= op <= 255 and 0 <= flip <= 3 and 0 <= f < len(self.frames)
            assert -512 <= dx < 512 and -512 <= dy < 512
            vu(flip << 8 | op)
        for col, enc in ((0, vu), (2, vs), (3, vs)):    # frame index, dx, dy
            for c in cmds:
                enc(c[col])
        out += struct.pack('>H', len(self.frames))
        parts = []
        for fp, pts in self.frames:
            assert len(fp) < 256
            vu(len(fp))
            parts += fp
        for i in range(0, len(parts), 4):
            group = [p[3] for p in parts[i:i + 4]] + [0] * 4
            vu(group[0] << 6 | group[1] << 4 | group[2] << 2 | group[3])
        for p in parts:
            assert p[0] < 1024 and -512 <= p[1] < 512 and -512 <= p[2] < 512
            vu(p[0])
        for col in (1, 2):
            for p in parts:
                vs(p[col])
        points = []
        for fp, pts in self.frames:
            assert len(pts) < 256
            vu(len(pts))
            points += pts
        for x, y, w, h, kind, merge in points:
            assert -1024 <= x < 1024 and -1024 <= y < 1024 and w < 1024 and h < 1024 and kind < 32
        for col, enc in ((0, vs), (1, vs), (2, vu), (3, vu)):   # x, y, width, height
            for q in points:
                enc(q[col])
        for q in points:
            vu(q[4] | 32 * q[5])                          # kind, bit 5 = mergeable
        out += struct.pack('>H', 0)   # no extra data
        return bytes(out)


def spread(total, n):
    """n integers, as even as possible, that add up to total."""
    return [total * (i + 1) // n - total * i // n for i in range(n)]


def move(frame, dx, dy, steps):
    """Non-looping motion: per-frame dx/dy adding up to (dx, dy), then a still hold step."""
    return [(frame, 1, a, b) for a, b in zip(spread(dx, steps), spread(dy, steps))] + [(frame, HOLD)]


# ---------------------------------------------------------------- colours

BALL = [0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0xFFFFFF, 0x8E24AA, 0xFB8C00, 0x00ACC1,
        0x6D4C41, 0x9E9E9E, 0xF06292, 0x263238, 0xC0CA33, 0x3949AB, 0x00897B, 0xD81B60,
        0xEF9A9A, 0x90CAF9, 0xA5D6A7, 0xFFF59D, 0x757575, 0xCE93D8, 0xFFCC80, 0x80DEEA]
DARK, PANEL, LIGHT, GOLD, GREY = 0x101830, 0x24407A, 0xDDE6F5, 0xF5C518, 0x808890
# Behind menu and list text: light, because Russian text there is drawn black (system font).
MENU, ROW = 0xB4C4E0, LIGHT


# ---------------------------------------------------------------- 3072/3073 tile sheet

def tile_sheet():
    """Board balls, the aim actor, the falling piece and cut-scene actors 3..5."""
    at = Atlas()
    for t in range(24):
        at.add(20, 20, BALL[t])                   # parts 0..23: ball of tile type t
    at.add(8, 8, LIGHT, 6, -12)                   # 24: aim marker
    at.add(16, 16, GOLD, 2, 2)                    # 25: sparkle
    at.add(24, 24, 0xFF7043, -2, -2)              # 26: burst
    at.add(12, 12, 0x66BB6A, 4, 4)                # 27: flag
    while len(at.parts) < 145:                    # padding: GameScreen uses tileParts[145]
        at.alias(len(at.parts) % 24)
    at.add(30, 30, 0xAB47BC, -5, -5)              # 145: cut-scene effect part

    s = Sheet()
    for t in range(24):
        s.frame([(t, 0, 0)], BALL_POINTS)         # frames 0..23: ball t (paintFrame(nextPiece))
    empty = s.frame([], EMPTY_POINTS)             # 24: empty cell
    aim = [s.frame([(24, 11 * k, 0)]) for k in range(15)]   # 25..39: aim step 0..14
    spark = s.frame([(25, 0, 0)], BALL_POINTS)    # 40
    burst = s.frame([(26, 0, 0)], BALL_POINTS)    # 41
    flag = s.frame([(27, 0, 0)], BALL_POINTS)     # 42
    fx = s.frame([(145, 0, 0)], BALL_POINTS)      # 43

    def ball(t):
        return t if 0 <= t < 24 else spark

    for a in range(216):
        loop, steps = True, [(flag, 1)]
        if a < 24:                                # tile types (8 = empty, 9 = new row)
            steps = [(empty if a == 8 else a, 1)]
        elif a == 24:                             # aim idle
            steps = [(aim[0], 1)]
        elif a == 25:                             # tile 4 removal
            steps = [(burst, 1)]
        elif a == 26:                             # aim sweep: steps 0..14 out, 15..28 back
            steps = [(aim[i if i <= 14 else 29 - i], 1) for i in range(29)]
        elif 27 <= a < 43:                        # new piece: (0,0) -> launcher (8,203)
            loop, steps = False, move(ball(a - 27), 8, 203, 7)
        elif 43 <= a < 59:                        # launch: y 224 -> 4 in 10 frames, then still
            loop, steps = False, move(ball(a - 43), 0, -220, 10)
        elif 59 <= a < 83:                        # drop to the lower-left slot (row+1, 7 frames:
            loop, steps = False, move(ball(a - 59), -11, 21, 7)    # done before the 80-tick placing)
        elif 83 <= a < 107:                       # drop to the lower-right slot
            loop, steps = False, move(ball(a - 83), 11, 21, 7)
        elif 108 <= a < 132:                      # roll off a ball: 11 px right, settling the 2 px
            loop, steps = False, move(ball(a - 108), 11, 2, 3)     # of state 4 (done before 40 ticks)
        elif 132 <= a < 156:                      # roll off a ball: 11 px left
            loop, steps = False, move(ball(a - 132), -11, 2, 3)
        elif a in (156, 178) or 192 <= a < 200:   # appear / restore / tile 13 removal
            steps = [(spark, 1)]
        elif a == 157:                            # piece/tile 15 effect: step 10 is read
            steps = [(burst, 1)] * 21
        elif a == 158:                            # piece 12 effect
            steps = [(burst, 1)] * 17
        elif a in (168, 191):                     # ball pop / trigger special
            steps = [(burst, 1)]
        elif a in (174, 175, 177):                # cut-scene effect actor
            steps = [(fx, 1)]
        elif 183 <= a < 191:                      # variant conversion (tile 16..23)
            steps = [(ball(16 + a - 183), 1)]
        elif 200 <= a < 216:                      # placed shot / tile 14 removal (200 + type)
            steps = [(ball(a - 200), 1)]
        s.anim(steps, loop)
    return at, s


# ---------------------------------------------------------------- the other sheets

def world_sheet():
    """22528 tileSprite (parts 1024): world map, world tiles, settings pictures."""
    at = Atlas()
    at.add(240, 300, ROW)                         # 0: map panel
    at.add(70, 70, 0x5C8DD6)                      # 1: world tile (its size = touch area)
    at.add(70, 70, GOLD)                          # 2: focused world tile
    at.add(120, 120, 0x4E6E9E, -60, -60)          # 3: settings picture
    at.add(10, 10, LIGHT)                         # 4: small mark
    areas = [(2, 73), (82, 93), (161, 73), (36, 189), (128, 189)]   # MainCanvas.defaultAreas
    s = Sheet()
    s.frame([(0, 0, 0)])                          # 0
    s.frame([(1, 0, 0)])                          # 1: getFrame(1) bounds
    for x, y in areas:
        s.frame([(2, x, y + 1)])                  # 2..6: focus on world k
    for k in range(7, 26):
        s.frame([(4, 4 * (k - 7), 0)] if k < 12 else [])   # 7..11 marks, 12..25 empty
    for n in range(5):
        s.frame([(1, x, y + 1) for x, y in areas[:n + 1]])  # 26..30: worlds open
    for n in range(5):
        s.frame([(3, 0, 0), (4, -5 + 10 * n, 40)])          # 31..35: settings picture n
    for k in range(5):
        s.anim([(2 + k, 4), (12, 2)])             # 0..4: world k focused (blink)
    s.anim([(7 + i % 5, 2) for i in range(8)], loop=False)  # 5: worldOpenCells, must end
    return at, s


def small_sheet():
    """12288 smallSprite: menu buttons, icons, stars, arrows, rising flames."""
    at = Atlas()
    at.add(300, 40, ROW)                          # 0: menu button (frame 12 = touch size)
    at.add(20, 20, LIGHT)                         # 1: icon
    at.add(14, 14, GOLD)                          # 2: star
    at.add(14, 14, GREY)                          # 3: empty star
    at.add(16, 20, LIGHT, -16, 0)                 # 4: arrow left
    at.add(16, 20, LIGHT, 0, 0)                   # 5: arrow right
    at.add(10, 14, 0xFF7043)                      # 6: flame
    at.add(10, 14, GOLD)                          # 7: flame
    at.add(12, 12, 0x66BB6A)                      # 8: marker
    at.add(12, 12, 0xEF5350)                      # 9: flag
    at.add(24, 24, 0x5C8DD6)                      # 10: hud icon
    at.add(18, 18, GOLD)                          # 11: level star
    at.add(20, 20, LIGHT, edge=2)                 # 12: icon frame 13, drawn over the typed name
    s = Sheet()
    for k in range(5):
        s.frame([(6 + k % 2, 0, 0)])              # 0..4: flames
    for k in range(5):
        s.frame([(4 + k % 2, 0, 0)])              # 5..9: option arrows
    s.frame([(4, 0, 0)])                          # 10: arrow left
    s.frame([(5, 0, 0)])                          # 11: arrow right
    s.frame([(0, 0, 0)])                          # 12: button
    s.frame([(12, 0, 0)])                         # 13: icon (an outline)
    for p in (9, 8, 9, 8):
        s.frame([(p, 0, 0)])                      # 14..17: flag/marker on, flag/marker off
    for k in range(5):
        s.frame([(10, 0, 0)])                     # 18..22: hud icons
    for k in range(3):
        s.frame([(11, 0, 0)] + [(11, 20 * i, 0) for i in range(1, k + 1)])   # 23..25: 1-3 stars
    for k in range(26, 38):
        s.frame([(1, 0, 0)])                      # 26..37
    for p in (2, 3, 2, 2, 2):
        s.frame([(p, 0, 0)])                      # 38..42: stars
    s.frame([(1, 0, 0)])                          # 43
    s.frame([(3, 0, 0)])                          # 44
    for k in range(5):                            # 0..4: flame rising 240 px, then ends
        s.anim([(k, 1, 0, -8)] * 30, loop=False)
    s.anim([(5 + i, 1) for i in range(5)] + [(5, 1)], loop=False)   # 5: option left, ends
    s.anim([(5 + i, 1) for i in range(5)] + [(5, 1)], loop=False)   # 6: option right, ends
    s.anim([(5, 1)])                              # 7: option idle
    s.anim([(13, 1)])                             # 8
    s.anim([(13, 1)])                             # 9
    s.anim([(10, 4), (10, 4, 0, 2)])              # 10: arrow left (dx/dy read as offset)
    s.anim([(11, 4), (11, 4, 0, 2)])              # 11: arrow right
    for f in (14, 15, 16, 17):
        s.anim([(f, 1)])                          # 12..15: flag/marker on/off
    for f in (18, 19, 20, 21):
        s.anim([(f, 1)])                          # 16..19: hud cells
    for f in (23, 24, 25):
        s.anim([(f, 1)])                          # 20..22: 1-3 stars
    return at, s


def simple_sheet(sizes, nframes, anims):
    """Parts from (w, h, colour[, ox, oy, edge]) sizes; frame i draws the part of sizes[i % len],
    or nothing where that entry is None."""
    at = Atlas()
    index = [None if sz is None else at.add(*sz) for sz in sizes]
    s = Sheet()
    for i in range(nframes):
        p = index[i % len(sizes)]
        s.frame([] if p is None else [(p, 0, 0)])
    for steps, loop in anims:
        s.anim(steps, loop)
    return at, s


def scene_sheet():
    """9216 sceneSheet: cut-scene actors 0..2 and the state-17 soft-key labels."""
    at = Atlas()
    at.add(60, 100, 0x7E57C2)                     # 0: character
    at.add(60, 100, 0x26A69A)                     # 1: character
    at.add(220, 80, LIGHT)                        # 2: speech box
    at.add(26, 26, 0x66BB6A)                      # 3: left label
    at.add(26, 26, 0xEF5350)                      # 4: right label
    at.add(26, 26, 0x42A5F5)                      # 5: right label (last page)
    s = Sheet()
    for i in range(72):
        if i in (45, 69):                         # drawn at (140, -42): lands on (2, 332)
            s.frame([(3, -138, 374)])
        elif i in (46, 70):                       # drawn at (200, -42): lands on (612, 332)
            s.frame([(4, 412, 374)])
        elif i in (47, 71):
            s.frame([(5, 412, 374)])
        else:
            s.frame([(i % 3, 0, 2 * (i % 4))])
    talk = [(f, 1) for f in range(2, 15)]         # 13 steps: ends on step 12, its timer at 130
    s.anim([(0, 5), (3, 5)])                      # 0
    s.anim([(1, 5), (4, 5)])                      # 1
    s.anim(talk, loop=False)                      # 2
    s.anim([(f, 1) for f in range(15, 29)])       # 3
    s.anim(talk, loop=False)                      # 4
    s.anim([(f, 1) for f in range(29, 43)])       # 5
    s.anim([(0, 3), (6, 3)])                      # 6
    s.anim([(1, 3), (7, 3)])                      # 7
    return at, s


def hud_sheet():
    """5120 hudSprite: frame 0 intro panel, frames 227 + comboLevel combo icons (<= 77)."""
    at = Atlas()
    at.add(220, 180, PANEL, 10, 45)
    at.add(30, 20, GOLD)
    s = Sheet()
    s.frame([(0, 0, 0)])
    for i in range(1, 227):
        s.frame()
    for i in range(78):
        s.frame([(1, 0, 0)])
    s.anim([(0, 1)])
    return at, s


def sheets():
    """id of sheet -> (parts id, (atlas, sheet))."""
    return {
        3072: (3073, tile_sheet()),
        22528: (1024, world_sheet()),
        12288: (12289, small_sheet()),
        9216: (9217, scene_sheet()),
        5120: (5121, hud_sheet()),
        4096: (4097, simple_sheet(                # scroll markers 0/1, name field 2 (an outline:
            [(16, 10, LIGHT, -8, 0), (16, 10, LIGHT, -8, 0), (160, 30, PANEL, 0, 0, 2)], 3,
            [([(0, 1)], True)])),                 # it is drawn over the typed name)
        8192: (8193, simple_sheet(                # hint effect: 12 steps, ends
            [(24, 24, GOLD, -12, -12), (16, 16, LIGHT, -8, -8)], 4,
            [([(i % 4, 1) for i in range(12)], False)])),
        11264: (11265, simple_sheet(              # layer-1 cells: spark, score pop, banner
            [(12, 12, GOLD, 4, 4), (30, 14, LIGHT, -5, 3), (180, 60, PANEL, 20, 120), None], 4,
            [([(0, 2)] * 4, True), ([(1, 1)] * 10, False), ([(2, 1)] * 12, False), ([(3, 1)], True)])),
        15360: (15361, simple_sheet(              # splash sparks 0..4
            [(6, 6, c) for c in (GOLD, 0xFF7043, LIGHT, 0x42A5F5, 0x66BB6A)], 5,
            [([(k, 2), ((k + 1) % 5, 2)], True) for k in range(5)])),
        19456: (19457, simple_sheet(              # board frame per tier; frame 5 decoration
            [(200, 6, GREY, 35, 270), (6, 240, GREY, 29, 30), (200, 6, LIGHT, 35, 270),
             (240, 20, PANEL, 0, 0), (6, 240, LIGHT, 229, 30), (20, 20, GOLD, 210, 280)], 6,
            [([(5, 4), (4, 4)], True)])),
        21504: (21505, simple_sheet(              # column cursor, blinking
            [(22, 4, LIGHT, 0, 272), None, (22, 4, GOLD, 0, 272), None], 4,
            [([(0, 5), (1, 5)], True), ([(2, 5), (3, 5)], True)])),
        23552: (23553, simple_sheet(              # menu backdrop and title, drawn at x 320
            [(640, 360, MENU, -320, 0), (320, 60, ROW, -160, 20)], 2, [([(0, 1)], True)])),
    }


# ---------------------------------------------------------------- level boards

PLAIN = [0, 1, 2, 3, 5, 6, 7]   # plain ball types; 4 is the special and is left out


def neighbours(r, c):
    """The six cells next to (r, c) as the matcher sees them at rowShift 0 (odd rows sit 11 px
    right): left, right, and two above and two below, at col - 1 and col on even rows, at col
    and col + 1 on odd rows."""
    d = -1 if r % 2 == 0 else 0
    out = [(r, c - 1), (r, c + 1), (r - 1, c + d), (r - 1, c + d + 1), (r + 1, c + d), (r + 1, c + d + 1)]
    return [(rr, cc) for rr, cc in out if 0 <= rr <= 10 and 0 <= cc <= 6]


def same_neighbours(rows, r, c):
    return sum(1 for rr, cc in neighbours(r, c) if rows[rr][cc] == rows[r][c])


def board(filled, ncolours, seed):
    """11 x 7 board. Row 0 is the top of the screen, row 10 the floor (isSupported: a ball
    rests on row + 1, row 10 needs nothing). The bottom `filled` rows are full, so every ball
    has both lower neighbours; only the top filled row gets a few gaps. The play matches every
    ball with two same-colour neighbours at any time (TileUpdater.resolveTiles), so no ball may
    start with more than one: the board holds pairs to play on, never a ready-made three."""
    rows = [[-1] * 7 for _ in range(11)]
    rnd = seed * 7919 + 17
    r = 11 - filled
    while r < 11:
        for c in range(7):
            rows[r][c] = -1
        for c in range(7):
            rnd = (rnd * 1103515245 + 12345) & 0x7fffffff
            first = (rnd >> 16) % ncolours
            for k in range(ncolours):
                rows[r][c] = PLAIN[(first + k) % ncolours]
                if all(same_neighbours(rows, rr, cc) <= 1 for rr, cc in [(r, c)] + neighbours(r, c)
                       if rows[rr][cc] == rows[r][c]):
                    break
            else:                                 # no colour fits: lay the row again
                break
        else:
            r += 1
    for c in range(7):
        if (c + seed) % 3 == 0:
            rows[11 - filled][c] = -1
    return rows


# Puzzles 0..14 (gameMode 1): rows down to the floor (row 10 last; rows above stay empty), '.' is
# empty, 9 a block (counts as cleared, never moves). Each starts with pairs only and is cleared by
# its LevelData.challengePieces, one three-of-a-colour per piece (an upper pair first where it
# covers a lower one); that many moves is the 2-star limit in LevelData.moveLimits.
PUZZLES = [
    ["0 0 1 1 . . ."],
    [". . 3 . . . .", ". 2 2 3 . . ."],
    ["1 . . . . . .", "0 0 1 2 2 . ."],
    [". 0 0 . . . .", "3 3 5 5 9 . ."],
    ["6 6 5 5 . 6 6"],
    [". 2 . 1 . . .", "0 0 2 9 1 . ."],
    [". . . 6 . . .", "5 5 9 6 9 5 5"],
    [". 3 3 . 7 . .", "2 2 9 9 7 9 ."],
    ["0 . 1 . 2 3 3", "9 0 9 1 9 2 9"],
    ["6 6 . 5 5 . .", "2 2 9 3 3 9 9"],
    [". 7 7 . 1 1 .", "9 0 0 9 5 5 9"],
    ["3 3 . 2 2 5 5", "6 6 9 7 7 9 9"],
    [". 0 . . 6 . .", "1 1 0 9 6 2 2"],
    [". . . 1 1 . .", "5 . 7 7 9 3 .", "9 5 0 0 9 3 9"],
    [". 2 2 . . . .", "9 6 9 . 7 7 .", "9 9 6 3 3 5 5"],
]


def puzzle(lines):
    rows = [[-1] * 7 for _ in range(11 - len(lines))]
    return rows + [[-1 if t == '.' else int(t) for t in line.split()] for line in lines]


def level_data(rows):
    return struct.pack('>b', len(rows)) + b''.join(struct.pack('>7i', *r) for r in rows)


# Special tiles a story level brings in, from the level whose cut-scene introduces them on:
# (first level, tile, how many). 10 bomb (level 1), 16..23 a colour in ice (5; tile = colour + 16),
# 11 grey stone (8), 13 glass (12), 14 colour changer (18).
SPECIALS = [(1, 10, 1), (5, 16, 2), (8, 11, 1), (12, 13, 2), (18, 14, 1)]


def story_board(lv):
    rows = board(4 + (lv >= 8) + (lv >= 16), min(7, 3 + lv // 5), lv)
    cells = [(r, c) for r in range(11) for c in range(7) if rows[r][c] != -1]
    k = lv * 5
    for first, tile, n in SPECIALS:
        for _ in range(n if lv >= first else 0):
            k = (k * 13 + 7) % len(cells)
            while rows[cells[k][0]][cells[k][1]] > 7:     # one special per cell
                k = (k + 1) % len(cells)
            r, c = cells[k]
            rows[r][c] = rows[r][c] + 16 if tile == 16 else tile
    return rows


def levels():
    out = {}
    for lv in range(25):                          # story 2048 + level
        out[2048 + lv] = story_board(lv)
    for c in range(15):                           # puzzles 56320 + cursor
        out[56320 + c] = puzzle(PUZZLES[c])
    out[57344] = board(3, 4, 200)                 # arcade
    for n in range(5):                            # bonus boards, bonusKind 0 and 1
        out[54272 + n] = board(3 + n % 2, 3 + n % 3, 300 + n)
        out[55296 + n] = board(4, 4, 400 + n)
    return out


# ---------------------------------------------------------------- sound, /lang, fonts

def silent_wav(samples=800, rate=8000):
    body = b'\x80' * samples                      # 8-bit unsigned PCM silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(body)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(body)) + body)


# /lang: short count, count x UTF language codes, then key entries until EOF.
# An entry is (key, value) or (key, None) for a key with no value (e.g. "demo").
# Demo keys ("demoMsg__en", "demoURL__en" ...) go at the END of LANG_ENTRIES.
LANGUAGES = ['en', 'ru']
LANG_ENTRIES = [('portalURL', 'http://localhost/games')]   # first: loadDemoInfo skips count + 1 strings
# This is a demo build: every listed language carries its demo message and full-version link.
LANG_ENTRIES += [('demo', None),
                 ('demoMsg__en', 'FIRST WORLD ONLY'), ('demoURL__en', 'http://localhost/full'),
                 ('demoMsg__ru', '\u0422\u041e\u041b\u042c\u041a\u041e \u041f\u0415\u0420\u0412\u042b\u0419 \u041c\u0418\u0420'),
                 ('demoURL__ru', 'http://localhost/full')]


def lang_file():
    def utf(s):
        b = s.encode('utf-8')
        return struct.pack('>H', len(b)) + b
    out = struct.pack('>h', len(LANGUAGES)) + b''.join(utf(c) for c in LANGUAGES)
    for key, value in LANG_ENTRIES:
        out += utf(key) + (utf(value) if value is not None else b'')
    return out


# /text__ru.txt: the same 229 entries as text__en.txt, in Russian. setLanguage reads "ru" (like el
# and the zh codes) as hex: each entry is one leading character (dropped by the decoder), then the
# lowercase hex code of every character, codes separated by '#'; '%' ends the entry (the decoder
# adds the last '#'), '$' ends the file. So "Да" is "#414#430%".
RU_TEXTS = (
    ['Меню', 'Играть', 'Помощь', 'Полная версия', 'Другие игры', 'Настройки', 'Выход', 'Режим игры',
     'OK', 'Назад', 'Да', 'Нет', 'Далее', 'Пропустить', 'Выбрать', 'Отмена',
     'Продолжить', 'Сюжет', 'Головоломки', 'Аркада', 'Старт', 'Заново', 'Выйти', 'Пауза', 'Настройки',
     'Уровень пройден!', 'Настройки', 'Настройки', 'Звук', 'Язык', 'Линия прицела', 'Помощь',
     'Как играть', 'Об игре', 'Инфо',
     '~Игра^Головоломка, где шары подбирают по цвету.^^Бросайте шары на кучу, собирайте три и больше'
     ' шаров одного цвета и смотрите, как они лопаются.^^Пройдите сюжет через пять миров, решайте'
     ' головоломки за наименьшее число ходов или проверьте, сколько продержитесь в аркаде.^^Спасибо'
     ' за игру!']
    + ['Инфо'] * 6 + ['Выход из игры', 'Вы действительно хотите выйти из игры?'] + ['Инфо'] * 17
    + ['Продолжить', 'Язык', 'Звук', 'Линия прицела', 'Главное меню', 'Пауза', 'Звук', 'Музыка',
       'Вибрация', 'Вкл', 'Выкл', 'Продолжить', 'Новая игра', 'Настройки', 'Выход',
       'Лопнуло шаров: ', 'Лучшее комбо: ', 'Время: ', 'Бонус: ', 'Итого: ',
       'Осторожно! На этом уровне есть бомбы.', 'Лопните шары рядом с бомбой, и она взорвётся!',
       'Некоторые шары вмёрзли в лёд.', 'Соберите ряд рядом с таким шаром, чтобы освободить его.',
       'Удачи! Нажмите «Играть», чтобы начать.', 'Нажмите любую клавишу',
       'У стеклянных шаров ещё нет цвета.',
       'Бросьте на такой шар свой шар, и все стеклянные шары примут его цвет.',
       'Эти шары могут менять цвет.', 'Бросьте на такой шар свой шар, и он станет вашего цвета.',
       'Серые камни нельзя собрать в ряд.', 'Они стоят у вас на пути...', 'Разбейте их шаром-молотом!',
       'А вот и радужный шар!', 'Бросьте его, чтобы перемешать все цвета.',
       'Используйте его, когда застряли.', 'Привет! Давай я покажу, как играть.',
       'Следующий шар ждёт наверху.',
       'Удерживайте клавишу 5 или коснитесь экрана, чтобы вести прицел.',
       'Отпустите, и шар упадёт туда, куда вы целитесь.', 'Соберите 3 шара одного цвета, и они лопнут!',
       'Шары, под которыми пусто, падают вниз.', 'Большие группы дают бонусные очки.',
       'Каждый бросок уменьшает шкалу.', 'Когда она кончится, снизу поднимется новый ряд.',
       'Если куча дойдёт до верха, вы проиграли!', 'Уберите все шары, чтобы победить.',
       'Наберите нужные очки, чтобы сыграть бонусный раунд!', 'Загрузка...', 'Введите имя',
       'Выберите мир']
    + ['Мир'] * 5 + ['Выберите уровень'] + ['Уровень %d' % n for n in range(1, 6)] + ['Головоломки']
    + ['Головоломка %d' % n for n in range(1, 16)]
    + ['Головоломка', 'Новая игра', 'Загрузить игру', 'Решено за', 'Ходы']
    + ['Мир %d' % n for n in range(1, 6)]
    + ['Мир', 'Эта ячейка занята. Начать новую игру и перезаписать её?', 'Нажмите OK, чтобы перейти к карте.',
       'Открыт новый мир!', 'Добро пожаловать в режим головоломок!', 'Очистите поле за наименьшее число ходов.',
       'Чем меньше ходов, тем больше звёзд!', 'Добро пожаловать в режим аркады!',
       'Новые ряды всё время поднимают кучу.', 'Продержитесь как можно дольше!',
       'Бонусный раунд!^Каждый сбитый шар приносит 500!^Нажмите OK.',
       'Бонусный раунд!^Избегайте совпадений: каждый лопнувший шар стоит 100!^Нажмите OK.',
       'Пожалуйста, введите имя', 'Выйти в главное меню? Ваш прогресс будет сохранён.', 'Выход',
       'Нажмите OK, чтобы сыграть снова',
       'Молодец! Открыта новая головоломка. Найдите её в режиме головоломок.',
       'Вверх/вниз: буква  Влево/вправо: сдвиг', 'Уровень', 'Очки',
       'Поздравляем! Вы прошли все 25 уровней сюжета. Теперь попробуйте головоломки и аркаду!', 'Конец',
       'Вы решили все 15 головоломок!', 'Мастер головоломок', 'Потрясающе! Вы собрали почти все звёзды.',
       'Знаток головоломок', 'Отлично! Сыграйте ещё раз, чтобы получить больше звёзд.', 'Новичок',
       'Хорошее начало! Делайте меньше ходов, чтобы получать звёзды.', 'Эта ячейка пуста',
       '~Цель^Бросайте шары на кучу. Соберите 3 или больше шаров одного цвета, чтобы они лопнули.'
       ' Очистите поле, чтобы пройти уровень.^^~Управление^Удерживайте клавишу 5 или коснитесь экрана,'
       ' и прицел пойдёт по столбцам. Отпустите, чтобы бросить шар туда, куда вы целитесь. Правая'
       ' софт-клавиша: пауза.^^~Шкала^Каждый брошенный шар уменьшает шкалу. Когда она кончится, новый'
       ' ряд поднимет кучу. Если куча дойдёт до верха, вы проиграли.^^~Очки^Каждый лопнувший шар'
       ' приносит 100 очков. Большие группы дают бонусы. Наберите нужные очки, чтобы сыграть бонусный'
       ' раунд.^^~Режимы^Сюжет: 5 миров по 5 уровней. Головоломки: очистите каждое поле за малое число'
       ' ходов, чтобы получить звёзды. Аркада: держитесь как можно дольше.',
       '3', '2', '1', 'Вперёд!', 'Бонус', 'Раунд', 'Время вышло!', 'Бонус: ', 'Молодец!', 'Попробуйте ещё',
       'Уровень', 'провален', 'Время вышло!', 'Неплохо!', 'Раунд окончен!', 'Головоломка', 'Уровень',
       'готово!', 'Здорово!', 'Супер!', 'Фантастика!', 'Потрясающе!', 'Отлично!', 'Блестяще!',
       'Игра окончена', 'Головоломка решена!', ' ходов. Идеально, 2 звезды!', ' ходов. Хорошо, 1 звезда!',
       ' ходов. На этот раз без звёзд.', 'Загрузка...', 'Загрузка...', 'Загрузка головоломки...']
    + ['Загрузка...'] * 3 + ['Загрузка аркады...'] + ['Загрузка...'] * 3
    + ['Ходы для звёзд:', ' макс.', '+', 'Уровень ', '^Уберите все шары!^Нажмите OK.', 'Загрузка уровня...',
       'Загрузка...', 'Полная версия и другие отличные игры на нашем сайте!', 'Молодец!', 'Следующий этап!'])


def ru_text_file():
    assert len(RU_TEXTS) == 229
    return ''.join('#' + '#'.join('%x' % ord(c) for c in t) + '%' for t in RU_TEXTS).encode('ascii') + b'$'


FONT_CELLS = [(14, 18), (12, 14), (10, 12)]       # font 0..2 cell w x h, 13 x 8 cells
# The English sheets get dot-matrix capitals, digits and punctuation (drawGlyphs upper-cases all
# text). A glyph sits in cell slot = code - 32 (column slot % 13, row slot / 13); drawGlyphs puts
# the cell's top-left at the pen and advances the pen 12, 9 and 7 px (LevelData.glyphWidths, less
# glyphWidth's 1 for fonts 1 and 2), so each glyph with its 1 px dark edge is at most that wide.
# Each 5 x 7 dot becomes FONT_DOTS' column widths x row heights: 10 x 14, 7 x 11 and 5 x 7 px.
FONT_ADVANCE = [12, 9, 7]
FONT_DOTS = [([2] * 5, [2] * 7), ([1, 2, 1, 2, 1], [1, 2, 2, 1, 2, 2, 1]), ([1] * 5, [1] * 7)]
# Rows from the cell's top (drawGlyphs' y) to the glyph's edge. Help headings (font 0) sit one
# lineGap, 12 px, above the font 2 line under them: font 0 starts at the top of its cell, font 2 ends
# at the bottom of its own.
FONT_TOP = [0, 1, 3]
FONT_LIGHT, FONT_EDGE = 0xFFE88A, DARK          # pale gold stands out on the light panels too
GLYPHS = {   # 5 x 7 dots, rows top to bottom; '<' is the name field's blank and shows as '-'
    'A': '.###. #...# #...# ##### #...# #...# #...#', 'B': '####. #...# #...# ####. #...# #...# ####.',
    'C': '.###. #...# #.... #.... #.... #...# .###.', 'D': '####. #...# #...# #...# #...# #...# ####.',
    'E': '##### #.... #.... ####. #.... #.... #####', 'F': '##### #.... #.... ####. #.... #.... #....',
    'G': '.###. #...# #.... #.### #...# #...# .####', 'H': '#...# #...# #...# ##### #...# #...# #...#',
    'I': '.###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.', 'J': '..### ...#. ...#. ...#. ...#. #..#. .##..',
    'K': '#...# #..#. #.#.. ##... #.#.. #..#. #...#', 'L': '#.... #.... #.... #.... #.... #.... #####',
    'M': '#...# ##.## #.#.# #.#.# #...# #...# #...#', 'N': '#...# #...# ##..# #.#.# #..## #...# #...#',
    'O': '.###. #...# #...# #...# #...# #...# .###.', 'P': '####. #...# #...# ####. #.... #.... #....',
    'Q': '.###. #...# #...# #...# #.#.# #..#. .##.#', 'R': '####. #...# #...# ####. #.#.. #..#. #...#',
    'S': '.#### #.... #.... .###. ....# ....# ####.', 'T': '##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..',
    'U': '#...# #...# #...# #...# #...# #...# .###.', 'V': '#...# #...# #...# #...# #...# .#.#. ..#..',
    'W': '#...# #...# #...# #.#.# #.#.# #.#.# .#.#.', 'X': '#...# #...# .#.#. ..#.. .#.#. #...# #...#',
    'Y': '#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..', 'Z': '##### ....# ...#. ..#.. .#... #.... #####',
    '0': '.###. #...# #..## #.#.# ##..# #...# .###.', '1': '..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.',
    '2': '.###. #...# ....# ...#. ..#.. .#... #####', '3': '##### ...#. ..#.. ...#. ....# #...# .###.',
    '4': '...#. ..##. .#.#. #..#. ##### ...#. ...#.', '5': '##### #.... ####. ....# ....# #...# .###.',
    '6': '..##. .#... #.... ####. #...# #...# .###.', '7': '##### ....# ...#. ..#.. .#... .#... .#...',
    '8': '.###. #...# #...# .###. #...# #...# .###.', '9': '.###. #...# #...# .#### ....# ...#. .##..',
    '.': '..... ..... ..... ..... ..... .##.. .##..', ',': '..... ..... ..... ..... .##.. ..#.. .#...',
    '!': '..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..', '?': '.###. #...# ....# ...#. ..#.. ..... ..#..',
    ':': '..... .##.. .##.. ..... .##.. .##.. .....', '-': '..... ..... ..... .###. ..... ..... .....',
    '+': '..... ..#.. ..#.. ##### ..#.. ..#.. .....', '/': '..... ....# ...#. ..#.. .#... #.... .....',
    "'": '.##.. ..#.. .#... ..... ..... ..... .....', '(': '...#. ..#.. .#... .#... .#... ..#.. ...#.',
    ')': '.#... ..#.. ...#. ...#. ...#. ..#.. .#...',
}   # ' ' stays an empty cell
GLYPHS['<'] = GLYPHS['-']


def glyph(char, font, x0, y0):
    """Rects of char in font with the top-left of its dark edge at (x0, y0): edge first, then light."""
    xs, ys = FONT_DOTS[font]
    light = set()
    for r, row in enumerate(GLYPHS[char].split()):
        for c, dot in enumerate(row):
            if dot == '#':
                light |= {(sum(xs[:c]) + i, sum(ys[:r]) + j) for i in range(xs[c]) for j in range(ys[r])}
    edge = {(x + i, y + j) for x, y in light for i in (-1, 0, 1) for j in (-1, 0, 1)} - light
    return ([(x0 + 1 + x, y0 + 1 + y, 1, 1, rgba(FONT_EDGE)) for x, y in sorted(edge)]
            + [(x0 + 1 + x, y0 + 1 + y, 1, 1, rgba(FONT_LIGHT)) for x, y in sorted(light)])


def font_sheet(font):
    """13 x 8 cells; each glyph at its cell's left edge, FONT_TOP down, light with a dark edge."""
    (cw, ch), (xs, ys) = FONT_CELLS[font], FONT_DOTS[font]
    gw, gh = sum(xs) + 2, sum(ys) + 2                 # with the 1 px edge
    assert gw <= FONT_ADVANCE[font] and gw <= cw and FONT_TOP[font] + gh <= ch
    rects = []
    for char in GLYPHS:
        slot = ord(char) - 32
        rects += glyph(char, font, slot % 13 * cw, slot // 13 * ch + FONT_TOP[font])
    return png(13 * cw, 8 * ch, rects)


# ---------------------------------------------------------------- main

def main():
    res(40960, image(400, 240, 0x1A2A5A))        # splash, drawn centred
    res(40961, image(400, 240, 0x2A4A8A))        # second splash
    res(41984, image(240, 90, 0x3A66B8))         # logo, drawn centred
    res(39936, image(10, 280, 0xFFFFFF, 90))     # aim guide strip at (aimOverlayX, 0), TOP|LEFT
    res(19458, image(640, 360, 0x182848))        # tier backdrop, centred: first layer of every
                                                 # play frame, so it repaints the whole screen

    for sid, (pid, (atlas, sheet)) in sheets().items():
        res(pid, atlas.data())
        res(sid, sheet.data())
    keys = Atlas()                                # 3074: soft-key tiles OK, Back, No, Play
    for c in (0x66BB6A, GREY, 0xEF5350, 0x42A5F5):
        keys.add(26, 26, c)
    res(3074, keys.data())

    for lid, rows in levels().items():
        res(lid, level_data(rows))
    for sid in range(51200, 51211):
        res(sid, silent_wav())
    write('lang', lang_file())
    write('text__ru.txt', ru_text_file())
    for code in LANGUAGES:                       # loadFonts reads all three per language
        for i, (w, h) in enumerate(FONT_CELLS):  # Russian is drawn with the system font
            write('gamefont%d__%s.png' % (i, code), font_sheet(i) if code == 'en' else png(13 * w, 8 * h))


if __name__ == '__main__':
    main()
