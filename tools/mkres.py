#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, each in the layout its reader parses.

Run from anywhere: python3 tools/mkres.py. The art is placeholder: every image is one flat colour,
of the size the code cuts from it. Everything is big-endian, as java.io.DataInputStream reads it.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- PNG: 8-bit indexed, one colour, one IDAT of stored deflate blocks, filter 0 on every row,
# so that GameAssets can both swap its palette and mirror its rows.

def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))


def png(w, h, rgb):
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    assert len(raw) <= 65535, 'one stored block only'
    z = b'\x78\x01' + b'\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw
    z += struct.pack('>I', zlib.adler32(raw))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', z) + chunk(b'IEND', b''))


# file -> (width, height, colour): sized to the rectangles the code cuts from each sheet
IMAGES = {
    'h1.png': (165, 44, (150, 110, 60)),    # soft keys, bars, dialog frame, HUD, icons
    'l4.png': (32, 77, (200, 130, 40)),     # menu panel tiles, caps, arrows
    'h2.png': (161, 23, (120, 90, 50)),     # info panel icons
    'p1.png': (16, 16, (90, 60, 30)),       # loaded at start, not cut
    'l6.png': (96, 24, (230, 200, 120)),    # menu title, drawn whole
    'l5.png': (128, 28, (210, 170, 90)),    # menu banner, drawn whole
    'bg.png': (16, 208, (40, 70, 120)),     # backdrop band, a 16 px wide strip
    'e4.png': (182, 69, (240, 220, 80)),    # icons, rope, ladder; coins, pickups and effects
    'j1.png': (16, 32, (220, 60, 40)),      # the hero
    'e2.png': (24, 32, (60, 140, 60)),      # the walking enemy
    't1.png': (1536, 16, (140, 100, 60)),   # tile strip, tile t at x = 16t (the ships use up to 93)
    'e1.png': (24, 32, (150, 60, 150)),     # duel opponents 27 and 28
    'e3.png': (24, 32, (90, 90, 170)),      # duel opponents 8, 13 and 36
    'e5.png': (24, 32, (170, 40, 40)),      # duel opponent 72
    'e6.png': (16, 16, (40, 40, 40)),       # duel projectiles
    'bg1o.png': (16, 16, (60, 90, 120)),    # background parts
    'npcs.png': (16, 32, (70, 160, 200)),   # cutscene actors
    's1.png': (168, 34, (200, 200, 215)),   # cannon dial (142,16,26,18); the battle's ship crews
    'js.png': (96, 40, (110, 70, 40)),      # the player's ship, drawn whole under the cannon
    'w1.png': (24, 32, (170, 60, 150)),     # the theme's enemy sheet (types 7, 43, 45)
    't2.png': (64, 16, (120, 120, 90)),     # tile theme 1's strip (map 161): tiles 0-3
    'e7.png': (16, 8, (90, 90, 90)),        # the shooter's gun (type 95)
}

# palette id -> colour that /all.pal puts in the PNG's one-entry PLTE (plus 4 ignored bytes)
PALETTES = {1: (60, 90, 200), 11: (50, 80, 140), 12: (80, 60, 120), 13: (30, 90, 90),
            14: (120, 70, 40), 15: (20, 20, 60), 16: (70, 100, 150), 17: (40, 60, 110),
            21: (110, 90, 60), 22: (90, 110, 60), 23: (60, 70, 90), 31: (20, 60, 150),
            32: (30, 80, 120), 33: (90, 30, 30), 34: (30, 30, 80), 41: (60, 80, 60),
            42: (80, 60, 60), 43: (50, 50, 70), 51: (140, 120, 80)}


# ---- keyed containers (GameUtil.seekToKey): u8 N, N x (u8 key, s16 delta), records. The reader
# skips the running sum of deltas from just after the matched entry.

def keyed(entries):
    """entries: list of (key, record bytes); equal records are stored once."""
    n = len(entries)
    blobs, offsets, keys = [], {}, []
    pos = 1 + 3 * n
    for key, rec in entries:
        if rec not in offsets:
            offsets[rec] = pos
            blobs.append(rec)
            pos += len(rec)
        keys.append((key, offsets[rec]))
    out, total = bytes([n]), 0
    for j, (key, at) in enumerate(keys):
        skip = at - (1 + 3 * (j + 1))
        out += struct.pack('>Bh', key, skip - total)
        total = skip
    return out + b''.join(blobs)


# ---- /e.dat: s16 count, then writeUTF strings. '*' breaks a line.

def strings():
    s = {i: str(i) for i in range(308)}
    s.update({0: 'Language 1', 1: 'Language 2', 2: 'Language 3', 3: 'Language 4', 4: 'Language 5',
              5: 'Music off', 6: 'Music on', 7: 'Play', 8: 'Endless cannon', 9: 'Boss rematch',
              10: 'Wave arena', 12: 'Help', 13: 'Test map', 15: 'About', 16: 'Exit',
              18: 'No', 19: 'Yes, quit', 20: 'Continue', 21: 'New game', 22: 'Back',
              27: 'No', 28: 'Yes, reset', 29: 'Yes, quit', 62: 'Back', 63: 'Credits',
              66: 'Game over', 67: 'Stage ', 75: 'Help topics',
              83: 'Level', 84: 'Endless', 119: 'Loading...', 120: 'Press a key',
              121: 'Resume', 123: 'Quit', 140: 'Press 5', 141: 'Continue?',
              142: 'Yes', 143: 'No', 148: 'Skip'})
    for i in range(6):
        s[30 + i] = 'Boss %d' % (i + 1)
    for i in range(3):
        s[37 + i] = 'Arena %d' % (i + 1)
    for i in range(7):
        s[68 + i] = 'Topic %d' % (i + 1)
        s[76 + i] = 'Help page %d*' % (i + 1) + '*'.join('Line %d' % n for n in range(2, 13))  # 12 rows: 2 pages
    for i in range(21):
        s[41 + i] = 'Level %d' % (i + 1)
        s[91 + i] = 'Title of level %d' % (i + 1)
    for i in range(7):
        s[112 + i] = 'Cutscene %d' % (i + 1)
    for i in range(4):
        s[87 + i] = 'Cannon hint %d' % (i + 1)
    s.update({125: 'Time', 126: 'Full health', 127: 'Bonus', 128: 'All collected', 129: 'Perfect',
              130: 'Hits', 150: 'Fight!', 151: 'Fire!', 152: 'Go!', 158: 'Best', 161: 'Best time',
              162: 'Score', 163: 'Total', 164: 'Best total', 165: 'Best score', 166: 'Coins',
              167: 'Average', 168: 'Average best', 299: 'The end', 300: 'Thanks',
              301: 'for playing', 302: 'Press a key', 304: 'Unlocked:', 305: 'Wave arena',
              306: 'Boss rematch', 307: 'End of strings'})
    for i, key in enumerate(CUTSCENES):
        s[200 + i] = 'Speech after the duel' if key == 32 else 'Speech after level %d' % key
    s[155] = 'Watch out!'           # the start banner of level modes 1, 2, 4 and 5 (drawSweep mode 3)
    s[156] = 'Survive the waves!'   # the wave arena's start banner (Hud.drawSweep mode 4)
    s.update({288: 'Press 5 to fight', 289: 'Press 8 to duck', 290: 'Press 6 to hit back',
              291: 'Press 2 to jump', 292: 'Press 6 to hit', 293: 'Press 6 again',
              294: 'Press 4 to dash back', 295: 'Press 5', 296: 'Press 5: special',
              297: 'Press 6 to hit back', 298: 'Press 5: special'})   # duel tutorial prompts
    out = struct.pack('>h', len(s))
    for i in range(len(s)):
        b = s[i].encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


# ---- /Entity.dat: 129 records (see GameAssets.loadEntityData)

def entity(t, image=-1, box=(0, 0, 0, 0), anims=(), sprites=()):
    """anims: list of animations, each a list of frames (duration, [(sprite, offX, offY)]),
    ending on a frame that holds (its successor is itself); loop=True as a first element loops."""
    states, frames = [], []
    for anim in anims:
        loop = anim and anim[0] is True
        anim = anim[1:] if loop else anim
        first = len(frames)
        states.append(first)
        for k, (duration, parts) in enumerate(anim):
            last = k == len(anim) - 1
            nxt = (first if loop else first + k) if last else first + k + 1
            frames.append((nxt, duration, parts))
    out = struct.pack('>bb4b', t, image, *box) + struct.pack('>h', len(states))
    out += b''.join(struct.pack('>h', s) for s in states) + struct.pack('>h', len(frames))
    for nxt, duration, parts in frames:
        out += struct.pack('>hbb', nxt, duration, len(parts))
        out += b''.join(struct.pack('>hbb', *p) for p in parts)
    out += struct.pack('>h', len(sprites)) + b''.join(struct.pack('>hhbb', *s) for s in sprites)
    return out


def simple(t, image, box, states, sprite, duration=2):
    """Each state its own one-frame animation of the sprite, held for duration + 1 ticks."""
    return entity(t, image, box, [[(duration, [(0, 0, 0)])] for _ in range(states)], [sprite])


def level_entities(recs):
    hero = (0, 0, 16, 32)
    recs[0] = chained(0, 10, hero, 48, (0, 0, 16, 32), HERO_CHAINS)
    recs[91] = chained(91, 11, hero, 48, (0, 0, 16, 32), HERO_CHAINS)
    recs[1] = simple(1, 12, (0, 0, 24, 32), 8, (0, 0, 24, 32))       # walks and attacks
    recs[5] = simple(5, 18, (0, 0, 8, 8), 2, (0, 0, 8, 8))           # coin
    recs[47] = simple(47, 18, (0, 0, 16, 32), 4, (10, 0, 16, 32))    # checkpoint
    for t, x in ((48, 30), (49, 44), (50, 58)):                      # health, shield, gauge
        recs[t] = simple(t, 18, (0, 0, 12, 12), 2, (x, 0, 12, 12))
    recs[25] = entity(25, -1, (0, 0, 16, 32))                        # sub-level exit
    recs[76] = entity(76, -1, (0, 0, 16, 32))                        # level exit
    recs[111] = entity(111, -1, (0, 0, 32, 32))                      # hero shadow: detection band
    recs[125] = entity(125, -1, (0, 0, 20, 32))                      # overlay
    # effects: one held frame per particle type, cut from the yellow sheet
    recs[128] = simple(-1, 18, (0, 0, 0, 0), 46, (0, 40, 4, 4), 1)


# ---- one section per part of the game; each adds its records, maps and strings


def chained(t, image, box, states, sprite, chains):
    """Like simple(), but the animations in chains ({index: (before, after)}) run through
    before + after frames and start on the first of the after ones, so that GameLogic's shifts of
    the frame (-1, -4, +7, +9) stay inside the animation; the last frame holds."""
    starts, frames = [], []
    for i in range(states):
        before, after = chains.get(i, (0, 1))
        first = len(frames)
        starts.append(first + before)
        for k in range(before + after):
            frames.append(first + min(k + 1, before + after - 1))
    out = struct.pack('>bb4b', t, image, *box) + struct.pack('>h', states)
    out += b''.join(struct.pack('>h', s) for s in starts) + struct.pack('>h', len(frames))
    out += b''.join(struct.pack('>hbbhbb', nxt, 1, 1, 0, 0, 0) for nxt in frames)
    return out + struct.pack('>h', 1) + struct.pack('>hhbb', *sprite)


# the light attack (24, 25) is stepped back one frame, twice for a repeat (GameLogic.setState)
HERO_CHAINS = {24: (2, 6), 25: (2, 6)}


def duel_entities(recs):
    body = (0, 0, 24, 32)
    # 8, 13, 36: attacks 8 and 9 step back 4 frames in a combo
    for t in (8, 13, 36):
        recs[t] = chained(t, 17, body, 16, body, {8: (4, 8), 9: (4, 8)})
    # 17: attacks 3 and 10 start 7 frames on, less 4 in a combo
    recs[17] = chained(17, 12, body, 13, body, {3: (0, 12), 10: (0, 12)})
    # 27, 28: attacks 18 and 20 start 9 frames on, less 4 in a combo
    for t in (27, 28):
        recs[t] = chained(t, 15, body, 36, body, {18: (0, 14), 20: (0, 14)})
    recs[72] = chained(72, 46, body, 8, body, {})
    recs[19] = chained(19, 18, (0, 0, 12, 12), 23, (30, 0, 12, 12), {})    # prompt icon; cameo 0-22
    recs[94] = chained(94, 38, (0, 0, 8, 8), 4, (0, 0, 8, 8), {})        # thrown; 93, 102, 123: see below


def ship_entities(recs):
    """The cannon battle (CannonBattle): barrel, water, shells, crews on the enemy ship, markers."""
    recs[96] = entity(96, 39, (-8, -8, 16, 16), [[(0, [])]])        # barrel: draws js.png and the dial
    recs[98] = entity(98, 39, (0, 0, 0, 0), [[(0, [])]])            # water plane: spray only
    for t, w in ((100, 16), (118, 48), (119, 32), (122, 32)):       # ship crews, drawn into the tiles
        recs[t] = entity(t, 39, (0, 0, w, 16), [[(1, [(0, 0, 0)])]] * 4 + [[(1, [(1, 0, 12)])]]
                         + [[(1, [(0, 0, 0)])]] * 2, [(0, 0, w, 16), (0, 0, w, 4)])
    for t in (105, 114, 121):                                       # gunners firing aimed shells
        recs[t] = simple(t, 39, (0, 0, 16, 16), 3, (20, 0, 16, 16))
    recs[117] = entity(117, -1, (0, 0, 16, 16))                     # script markers (stop, end, prompts)
    shell = [[(2, [(0, -3, -3)])]]
    recs[102] = entity(102, 18, (-3, -3, 6, 6), shell * 5, [(100, 0, 6, 6)])   # shots and shells
    recs[107] = entity(107, 18, (-3, -3, 6, 6), shell, [(110, 0, 6, 6)])       # aimed shell
    recs[115] = entity(115, 18, (-4, -4, 8, 8), [[(2, [(0, -4, -4)])]] * 3, [(120, 0, 8, 8)])  # bomb
    recs[103] = simple(103, 18, (0, 0, 12, 8), 2, (130, 0, 12, 8))  # splash
    recs[104] = simple(104, 18, (0, 0, 8, 6), 2, (150, 0, 8, 6))    # hole in the hull
    recs[106] = entity(106, 18, (0, 0, 0, 0), [[(2, [(0, -4, -4)])], [(3, [(1, -8, -8)])]],
                       [(100, 10, 8, 8), (110, 10, 16, 16)])       # blast, small and large
    recs[110] = simple(110, 18, (0, 0, 12, 12), 4, (130, 10, 12, 12))  # loot


CUTSCENE_ACTOR = 81


def cutscene_entities(recs):
    recs[CUTSCENE_ACTOR] = simple(CUTSCENE_ACTOR, 19, (0, 0, 16, 32), 2, (0, 0, 16, 32))


def arena_entities(recs):
    """The enemy types the wave tables choose (35, 23, 22, 43; 1, 7, 16; 44, 45), with a state for
    every animation their code sets plus the +1 a right-facing entity uses when the sheet has no
    mirror; the chest (6) of the bonus waves; the shots of 7, 43 and 45 (107, 101, 93) and the
    burst a 101 leaves (123)."""
    walker = (0, 0, 24, 32)
    for t, states in ((35, 7), (16, 6), (22, 12), (23, 14), (44, 10)):
        recs[t] = simple(t, 12, walker, states, walker)
    for t in (7, 43, 45):                # spawnEntity draws these from the theme's sheet, /w1.png
        recs[t] = simple(t, 53, walker, 9, walker)
    recs[6] = simple(6, 18, (0, 0, 16, 16), 4, (72, 0, 16, 16))
    for t in (93, 101, 107, 123):
        recs[t] = simple(t, 18, (0, 0, 8, 8), 2, (0, 40, 8, 8))


def mode_entities(recs):
    """The types the level modes spawn that have no record yet: 127, the barrage of mode 4 (drawn
    only through its bursts) and the water of mode 5, whose fill is drawn while its box, half a
    screen left of the camera to the surface and down, is on screen; 90, the water's debris, one
    held frame each (flag 8 frees it at the end) in the theme's sheet."""
    recs[127] = entity(127, -1, (-88, 0, 127, 127), [[(0, [])]])
    recs[90] = simple(90, 53, (0, 0, 8, 8), 4, (0, 0, 8, 8), 12)


def object_entities(recs):
    """The level objects and the shooter (levels 16 and 18, see object_maps), cut from the yellow
    sheet, with a state for each animation their code sets plus the +1 of a right-facing entity
    (that sheet has no mirror). The rope's box is its lower 64 px, which the drawing code (64 px
    down) expects; the rope itself and the ladder are drawn by that code. The gun's image is 21,
    the one spawnEntity gives it, so that loading the record loads it."""
    recs[4] = simple(4, 18, (-2, -64, 4, 64), 1, (129, 24, 5, 7))       # rope
    recs[124] = simple(124, 18, (-4, -4, 8, 8), 1, (0, 40, 8, 8))       # the rope's pivot
    recs[20] = simple(20, 18, (-8, 0, 16, 4), 1, (142, 32, 16, 6))      # climbing zone (a ladder)
    recs[11] = simple(11, 18, (0, 0, 24, 24), 4, (0, 40, 24, 24))       # block
    for t in (10, 46):                                                  # crates
        recs[t] = simple(t, 18, (0, 0, 16, 16), 4, (72, 0, 16, 16))
    recs[15] = simple(15, 18, (0, 0, 16, 16), 5, (100, 40, 16, 16))     # hazards
    recs[26] = simple(26, 18, (0, 0, 16, 16), 2, (120, 40, 16, 16))
    recs[52] = simple(52, 18, (0, 0, 8, 8), 2, (0, 40, 8, 8))           # flock
    recs[53] = simple(53, 18, (0, 0, 12, 8), 4, (30, 40, 12, 8))        # critter
    recs[12] = simple(12, 12, (0, 0, 24, 32), 7, (0, 0, 24, 32))        # shooter (mirrored sheet)
    recs[95] = simple(95, 21, (0, 0, 16, 8), 3, (0, 0, 16, 8))          # its gun (mirrored too)


def entities():
    recs = {t: entity(t) for t in range(128)}
    recs[73] = entity(73)   # the menu's rain draws its own lines
    recs[128] = entity(-1)  # the effects record
    level_entities(recs)
    duel_entities(recs)
    ship_entities(recs)
    cutscene_entities(recs)
    arena_entities(recs)
    mode_entities(recs)
    object_entities(recs)
    return b''.join(recs[t] for t in range(129))


# ---- /all.pmp maps: s16 W, s16 H, W*H tiles (column-major), u8 E, E x 11-byte entities,
# s16 S, u8 segFlags (3: x and y are u16), S x (x, y, len in cells, flags), u8 C (0)

FLOOR = 16  # the floor's row: its top is at y = 256 px


def pmp(width, ents, height=18, segs=()):
    """A story map: the floor, and segs, more segments (see tiled)."""
    # the floor leaves the first cell open: walking left from the start falls out of the map
    return tiled(width, height, ents, [(1, FLOOR, width - 1, 0)] + list(segs))


def tiled(width, height, ents, segs, walls=()):
    """The map: segs (x, y, len in cells, flags), each drawn as a row of tiles (flags 0 or 1) or a
    column (2: a wall facing left, at the column x; 3: facing right, left of x), the entities, and
    the segments with the walls, which are not drawn."""
    tiles = bytearray([255] * (width * height))
    for x, y, n, flags in segs:
        for k in range(n):
            col, row = (x + k, y) if flags < 2 else (x - (flags & 1), y + k)
            tiles[row + col * height] = col % 4
    out = struct.pack('>hh', width, height) + bytes(tiles) + bytes([len(ents)])
    out += b''.join(struct.pack('>bhhbbbbbb', *(tuple(e) + (0,) * (9 - len(e)))) for e in ents)
    segs = list(segs) + list(walls)
    out += struct.pack('>hB', len(segs), 3) + b''.join(struct.pack('>HHBb', *g) for g in segs)
    return out + b'\0'


def level_map(exit_type):
    """The settings record, the hero, a checkpoint, coins, a pickup, a walking enemy, the exit."""
    y = FLOOR * 16
    return pmp(40, [(14, 0, 0), (0, 32, y - 32), (47, 120, y - 32), (1, 220, y - 32, 4),
                    (5, 300, y - 24), (5, 320, y - 24), (5, 340, y - 24),
                    (48, 420, y - 12), (exit_type, 600, y - 32)])


def level_five():
    """Level 5: 56 coins on one screen on a short run to a type-25 exit (key 51); then (52) the
    hero left of a gap in the floor (cells 12 and 13), a walker (1) facing him past it, and the
    type-76 exit."""
    y = FLOOR * 16 - 32
    coins = [(5, 240 + 12 * (k % 7), y + 1 + 3 * (k // 7)) for k in range(56)]
    return [(51, pmp(30, [(14, 0, 0), (0, 32, y)] + coins + [(25, 400, y)])),
            (52, tiled(48, 18, [(14, 0, 0), (0, 96, y), (1, 250, y, 4), (76, 700, y)],
                       [(1, FLOOR, 11, 0), (14, FLOOR, 34, 0)]))]


def maps():
    level_end, next_sub = level_map(76), level_map(25)
    keys = [(11, next_sub), (12, level_end)] + level_five()
    keys += [(10 * lv + 1, level_end) for lv in (3, 21)]
    keys += duel_maps() + cutscene_maps() + arena_maps() + mode_maps() + object_maps()
    return keyed(keys)


def mode_maps():
    """Levels 11, 13 and 15: the level modes (CombatScreen.gameMode from the settings record).
    Level 11: mode 2 (111), tentacles, with an enemy facing away in their path, on a short run to
    a type-25 exit, then mode 4 (112), a barrage on a long run with health on the way to the
    type-76 exit. Level 13: mode 1 (131), jumpers on a short run to the type-76 exit. Level 15:
    mode 5 (151), water rising up a tower of 68 rows, climbed by jumping up through ledges every
    three rows, on alternate sides with the middle shared, to a type-25 exit at the top; then
    waves (152): the map's own type-51 spawners (variant = wave, direction = the type released)
    stand off screen at both ends, one walker in wave 1, two in wave 2; wave 3 has none, which
    ends the level."""
    y = FLOOR * 16 - 32
    run = arena_map(150, 18, 16, 32, 4, [(48, x, y + 20) for x in range(400, 2300, 400)] + [(76, 2300, y)])
    ledges = [(1 + 4 * (k % 2), 66 - 3 * k, 9, 0) for k in range(1, 21)] + [(0, 3, 14, 0)]
    waves = arena_map(45, 18, 16, 352, 69, [(51, 640, y, 1, 1), (51, 80, y, 2, 1), (51, 660, y, 2, 1)])
    return [(111, arena_map(36, 18, 16, 32, 2, [(1, 130, y), (25, 500, y)])), (112, run),
            (131, arena_map(24, 18, 16, 32, 1, [(48, 120, y + 20), (48, 220, y + 20), (76, 300, y)])),
            (151, arena_map(14, 68, 66, 96, 5, [(25, 96, 16)], ledges)), (152, waves)]


def object_maps():
    """Levels 16 and 18: the level objects, the shooter and the other hero, each group where a test
    reaches it soon from the level select.
    161 (level 16's one map): the settings' data1 = 1 (sinkingExplodes, and tile theme 1) and the other
    hero (type 91, hero data2 = 1); the open first cell left of the start is a pit 96 px deep,
    where a sinking hero explodes 64 px above the bottom. Right of the start: a direction-1 rope
    above the hero (its tip 200 px down, within a jump), a flock (52) on the floor and on a perch
    out of the hero's reach, a critter (53), rain (73), hazards 15 and 26, a cameo showing its near
    variant (2) around it, one starting encounter 0 (direction 1), and the type-76 exit.
    181: the hero on a crate (10, loot 5: coins), a block (11) beside him and a walker (1) facing
    away past it; a crate 46 (loot 49) left of him; a shooter (12) facing left, out of range of
    the start; the type-25 exit. 182: the hero at the foot of a ladder (20, variant 5: 96 px) up to
    a ledge that overhangs it; the type-76 exit."""
    y = FLOOR * 16 - 32
    flock = [(52, 172, y + 24)] + [(52, 170 + 6 * k, y - 24) for k in range(7)]
    return [(161, pmp(48, [(14, 0, 0, 1), (0, 100, y, 0, 1), (4, 108, 128, 0, 1)] + flock
                      + [(53, 230, y + 24), (73, 0, 0), (15, 260, y + 16), (26, 420, y + 16),
                         (19, 540, y - 24, 2), (19, 640, y - 24, 8, 1), (76, 720, y)],
                      20, [(10, FLOOR - 3, 4, 0)])),
            (181, pmp(48, [(14, 0, 0), (46, 20, y + 16, 0, 0, 0, 49), (10, 56, y + 16, 0, 0, 0, 5),
                           (0, 56, y - 12), (11, 76, y + 8), (1, 150, y), (12, 500, y, 4),
                           (25, 700, y)])),
            (182, pmp(40, [(14, 0, 0), (0, 40, y), (20, 48, 172, 5), (76, 600, y)],
                      segs=[(2, FLOOR - 5, 6, 0)]))]


# ---- /all.sb2 cannon battles: s32 header (theme), s16 L, L ship columns (bits 0-2 hull depth),
# s16 B, B bytes of entity codes (0x80 + (type - 4) * 8 + column advance), u8 links, links

def battle(codes, links, length=10, depth=2, header=0):
    return (struct.pack('>ih', header, length) + bytes([depth] * length)
            + struct.pack('>h', len(codes)) + bytes(codes) + bytes([len(links)]) + b''.join(bytes(link) for link in links))


def code(kind, advance):
    return 0x80 + ((kind - 4) << 3) + advance


def ship_battles():
    """Story: a three-shell crew (119) at column 2 holds the ship at the stop marker (column 5)
    until it is sunk; the end marker is at column 9 and waits on the stop marker and on a plain
    marker (117, direction 1) a column past it. Endless: a gunner (105, column 2) holds the ship
    at column 6, two more (columns 0 and 3) fire aimed shells that bracing (8) blocks, and a crew
    (100) waits past the stop at column 7. Level 17's story battle has header bit 24: its cannon is
    the other hero (type 91)."""
    stop = [(1, 0x01, 0), (2, 0x02, 1, 3)]      # slot 1 (the stop marker) waits on slot 0, 2 on 1 and 3
    crew = [code(7, 2), code(6, 2), code(13, 3), code(9, 1)]
    story, other_hero = battle(crew, stop), battle(crew, stop, header=0x1000000)
    endless = battle([code(11, 0), code(11, 1), code(11, 0), code(6, 2), code(4, 0), code(13, 1)],
                     [(3, 0x01, 1)])
    return keyed([(10 * lv + 1, other_hero if lv == 17 else story)
                  for lv in (6, 8, 10, 12, 14, 17, 19)]
                 + [(k, endless) for k in range(1, 11)])


def duel_maps():
    """Level 2 (key 21): a type-8 duel before the exit, and level 7 (key 71) a type-13 one, whose
    state-20 throw comes back; levels 4 (key 41) and 9 (key 91): the type-17 and type-28 tutorial
    duels, the same way. Key 201 (level 20, and rematch stage 6)
    and 235 (rematch stages 1-5): a type-17 opponent, which convertBoss turns into the stage's.
    Each hit knocks the hero back about 30 px, so the duel is fought far from the map's left edge."""
    y = FLOOR * 16 - 32
    duel = lambda t, *more, variant=0: pmp(60, [(14, 0, 0), (0, 620, y), (t, 700, y, variant)] + list(more))
    # stage 6's boss (72) jumps back to the right (state 15): a ledge 48 px up catches it, where
    # a bare floor lets it jump off the map's end
    floors = struct.pack('>hB', 2, 3) + struct.pack('>HHBb', 0, FLOOR, 60, 0)
    ledge = duel(17, (76, 900, y))[:-10] + floors + struct.pack('>HHBb', 48, FLOOR - 3, 12, 0) + b'\0'
    # level 4 (key 41): the type-17 duel tutorial (variant 1), with a gauge pickup on the way in
    tutorial = duel(17, (50, 650, y + 20), (76, 900, y), variant=1)
    return [(21, duel(8, (76, 900, y))), (41, tutorial), (71, duel(13, (76, 900, y))),
            (91, duel(28, (76, 900, y))), (201, ledge), (235, duel(17))]


def cutscene_maps():
    """Maps 1, 2, 3: the hero, a floor under the whole width, the exit to the next level."""
    y = FLOOR * 16
    stage = pmp(20, [(14, 0, 0), (0, 32, y - 32), (76, 280, y - 32)])
    return [(k, stage) for k in (1, 2, 3)]


# ---- /all.cs: keyed scripts (CutscenePlayer.update). Base = the hero's x and the bottom of its box.
# A story script spawns the actor in slot 0 on the floor 80 px right of the hero, walks it to 40 px,
# lets it speak in the letterbox and ends back in the map (FF), whose exit leads to the next level.
# (F9 0B would leave state 0x0B drawing the cannon battle, which never closes the bars, so the game
# would stay there.) Script 32 plays after the duel in whatever map that was, so its actor appears
# where the hero stands (a floor is there), walks 40 px right, speaks, and is freed (E0 FF).

CUTSCENES = (3, 5, 6, 7, 12, 17, 18, 32)


def cutscene(speech, start, end):
    return (bytes([0xFD, 1, 0xC0, CUTSCENE_ACTOR, 0]) + struct.pack('>hh', start, -48)
            + b'\x10' + struct.pack('>hH', 40, 512) + b'\x80\xA0' + struct.pack('>H', speech) + end)


def scene_three():
    """Script 3 (after level 3), the story script with more: a type-8 figure spawned in slot 1,
    120 px right, walks toward 64 px while the actor walks to 40 (two moves at once); once the
    actor is there, the figure vanishes (animation 7) on its way, a frame before the speech. The
    hud's left number is set (7) and its right text cleared (FFFF). After the speech it chains to
    script 33, which ends."""
    return (bytes([0xFD, 1, 0xC0, CUTSCENE_ACTOR, 0]) + struct.pack('>hh', 80, -48)
            + bytes([0xC1, 8, 0]) + struct.pack('>hh', 120, -48) + bytes([0xFE, 0, 7, 0xF5, 0xFF, 0xFF, 0, 0])
            + b'\x10' + struct.pack('>hH', 40, 512) + b'\x11' + struct.pack('>hH', 64, 512)
            + bytes([0x80, 0x41, 7, 0x90, 0xA0]) + struct.pack('>H', 200) + bytes([0xF4, 0, 33, 0]))


def scripts():
    return keyed([(k, scene_three() if k == 3 else cutscene(200 + i, 0, b'\xE0\xFF') if k == 32
                   else cutscene(200 + i, 80, b'\xFF')) for i, k in enumerate(CUTSCENES)] + [(33, b'\xFF')])


def arena_map(width, height, floor, hero_x, mode=69, ents=(), floors=()):
    """A walled floor, the settings record with the game mode (69, 'E': waves) and the hero, then
    ents and more floors (x, y, length in cells, 0), each drawn as a row of tiles. spawnWave's
    spawners stand at fixed places: x 200-229 and 475-495 px (arena 2: 575-595), y from -40 to 163
    px (arena 2: 260 and 375), and what they release drops to the floor."""
    ents = [(14, 0, 0, 0, 0, mode), (0, hero_x, floor * 16 - 32)] + list(ents)
    walls = [(0, 0, floor, 3), (width, 0, floor, 2)]
    return tiled(width, height, ents, [(0, floor, width, 0)] + list(floors), walls)


def arena_maps():
    # The camera keeps a screen from either end (gameMode 6) and the hero on screen, so each map
    # reaches a screen past the spawners on both sides, for the hero to reach what stands there.
    low = arena_map(45, 18, 16, 352)
    return [(220, low), (221, arena_map(52, 28, 26, 416)), (222, low)]


# ---- /sin: 90 signed bytes, sin(n) * 256 - 128, clamped

def sine():
    return bytes((min(255, round(256 * math.sin(math.radians(n)))) - 128) & 0xFF for n in range(90))


# ---- a MIDI file of one note, format 0

def midi(note):
    track = bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in IMAGES.items():
        write(name, png(w, h, rgb))
    write('all.pal', keyed([(k, bytes(c) + b'\0\0\0\0') for k, c in sorted(PALETTES.items())]))
    write('sin', sine())
    write('sf', bytes([2] * 70))      # the bow: 7 x 10 cells, all empty (2 - 3 = 255)
    write('mg', bytes([0, 0, 0]))     # no background part sets
    write('e.dat', strings())
    write('Entity.dat', entities())
    write('all.pmp', maps())
    write('all.cs', scripts())
    write('all.sb2', ship_battles())
    for name, note in (('B', 60), ('C', 62), ('D', 64), ('W', 67), ('L', 55)):
        write(name + '.mid', midi(note))


if __name__ == '__main__':
    main()
