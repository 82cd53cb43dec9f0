#!/usr/bin/env python3
"""Writes the game's data files from the readable sources in data/.

    python3 tools/gendata.py DATA_DIR OUT_DIR

OUT_DIR gets the resources that GameMain opens at the root of the MIDlet jar: "r" (font, texts,
sprite frames), the images "0" to "11" and "l0", "t" (terrain sets), "d" (unit types, items,
inventory), "q" (event scripts, entities), the sector maps "g0", "g1" and the battle maps "b",
and the sounds. The images are blank placeholders of one colour and the sounds silent MIDI files.
"""
import os, re, struct, sys, zlib

def short(v): return struct.pack(">h", v)
def shorts(vs): return b"".join(short(v) for v in vs)
def lines(path):
    for line in open(path, encoding="utf-8"):
        line = line.rstrip("\n")
        if line.strip() and not line.startswith("#"):
            yield line

def font(path):
    f = {"glyphs": {}}
    for line in lines(path):
        key, _, rest = line.partition(" ")
        if key.isdigit():
            for i, c in enumerate(rest):
                f["glyphs"][int(key) + i] = c
        else:
            f[key] = int(rest)
    return f

def encode(text, chars):
    out = []
    for part in re.split(r"(\{[^}]*\})", text):
        if part == "{version}": out.append(-3)
        elif part == "{name}": out += [-4, -1, -1, -1, -1, -1]  # the name overwrites six bytes
        elif part.startswith("{sprite "): out.append(-int(part[8:-1]))
        else:
            out += [-2 if c == "|" else chars.get(c, -1) for c in part]
    return out

def resource_r(data):
    f = font(os.path.join(data, "font.txt"))
    n = max(f["glyphs"]) + 1
    per_row = 16
    chars = {}
    for i in sorted(f["glyphs"]):
        chars.setdefault(f["glyphs"][i], i)
    out = bytearray([n])
    out += bytes((i % per_row) * (f["width"] - f["spacing"]) for i in range(n))
    out += bytes((i // per_row) * (f["height"] + 1) for i in range(n))
    out += bytes([f["width"]] * n)
    out += struct.pack(">bbb", f["height"], f["blank"], f["spacing"])
    # One page of 128 characters: the last page index 0, page 0 in block 0, then the block.
    pages = bytes([0, 0, 0]) + bytes(chars.get(chr(c), -1) & 0xff for c in range(128))
    out += short(len(pages)) + pages
    texts = {}
    for line in lines(os.path.join(data, "texts.txt")):
        key, _, text = line.partition(" ")
        texts[int(key)] = encode(text, chars)
    offsets, body = [], []
    for i in range(max(texts) + 1):
        offsets.append(len(body))
        body += texts.get(i, [])
    offsets.append(len(body))
    out += struct.pack(">H", len(offsets)) + shorts(offsets)
    out += struct.pack(">H", len(body)) + bytes(b & 0xff for b in body)
    # Sprite frames, then compound sprites.
    frames, sprites = {}, {}
    for line in lines(os.path.join(data, "frames.txt")):
        w = line.split()
        if w[0] == "default": default = [int(v) for v in w[1:]]
        elif w[0] == "frame": frames[int(w[1])] = [int(v) for v in w[2:]]
        elif w[0] == "frames": nframes = int(w[1])
        elif w[0] == "sprites": nsprites = int(w[1])
        elif w[0] == "sprite":
            parts = []
            for m in re.finditer(r"\[(-?\d+) (-?\d+) (-?\d+) (-?\d+)\]|(&?)(\d+)@(-?\d+),(-?\d+)", line.split(None, 2)[2]):
                if m.group(1):
                    l, t, r, b = (int(v) for v in m.group(1, 2, 3, 4))
                    parts += [(99, l, t), (99, r - 1, b - 1), (100, 0, 0)]
                else:
                    parts.append((int(m.group(6)) - (32768 if m.group(5) else 0), int(m.group(7)), int(m.group(8))))
            sprites[int(w[1])] = parts
    table = [frames.get(i, default) for i in range(nframes)]
    out += short(nframes) + bytes(t[0] for t in table)
    for col in (1, 2, 3, 4):
        out += shorts(t[col] for t in table)
    out += shorts([0] * nframes)
    starts, parts = [], []
    for i in range(nsprites):
        starts.append(len(parts))
        parts += sprites.get(i, [])
    starts.append(len(parts))
    out += short(len(starts)) + shorts(starts)
    out += short(len(parts)) + b"".join(shorts(p[k] for p in parts) for k in range(3))
    return bytes(out)

def image(w, h, rgb):
    # A PNG's IHDR, PLTE, tRNS and IDAT chunks, each stored without its type as a 16-bit length
    # (-1: absent), the data and the CRC; one palette colour, one bit a pixel.
    def chunk(kind, body):
        return short(len(body)) + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    rows = b"".join(b"\0" + bytes((w + 7) // 8) for _ in range(h))
    return (chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0)) + chunk(b"PLTE", bytes.fromhex(rgb))
            + short(-1) + chunk(b"IDAT", zlib.compress(rows)))

def resource_t(data):
    sets = [line.split()[1:] for line in lines(os.path.join(data, "terrain.txt"))]
    out = bytearray([len(sets)])
    for tiles in sets:
        cells = [[int(v) for v in re.split("[,:]", t)] for t in tiles]
        out += bytes([len(cells)]) + bytes(c[0] for c in cells) + bytes(c[1] for c in cells) + bytes(c[2] for c in cells)
    return bytes(out)

def records(path, kind):
    """The "kind ID key=value ..." lines of a file, as {ID: {key: [values]}}."""
    found = {}
    for line in lines(path):
        w = line.split()
        if w[0] == kind:
            found[int(w[1])] = dict((k, [int(v) for v in vs.split(",")]) for k, _, vs in (p.partition("=") for p in w[2:]))
    return found

def packed(values, bits):
    """Packs fields of the given bit widths into one number, the first field lowest."""
    v, shift = 0, 0
    for value, width in zip(values, bits):
        v |= (value & ((1 << width) - 1)) << shift
        shift += width
    return v - 65536 if v >= 32768 else v

def resource_d(data):
    path = os.path.join(data, "definitions.txt")
    types, items = records(path, "type"), records(path, "item")
    rows = []
    for i in range(max(types) + 1):
        t = types.get(i, {})
        g = lambda k: t.get(k, [0])[0]
        attrs = t.get("attributes", [])
        a = [len(attrs)] + attrs + [0] * (9 - len(attrs))
        rows += [packed([g("sprite"), g("name")], [7, 9]), g("hp"),
                 packed([g("ranged"), g("range"), g("immobile"), g("moves"), g("tier")], [1, 3, 1, 4, 4]),
                 packed([g("attack"), g("defence")], [5, 5]), packed([g("attack2"), g("defence2")], [5, 5]),
                 packed(a[0:3], [5, 5, 5]), packed(a[3:6], [5, 5, 5]), packed(a[6:9], [5, 5, 5])]
    defs = []
    for i in range(max(items) + 1):
        it = items.get(i, {})
        defs += [it.get(k, [0])[0] for k in ("sprite", "name", "text", "class" if "class" in it else "price")]
    inventory, table = [], []
    groups = dict((int(l.split()[1]), l.split()[2:]) for l in lines(path) if l.startswith("group "))
    for g in range(max(groups) + 1):
        pairs = [[int(v) for v in p.split(":")] for p in groups.get(g, [])]
        table += [len(inventory), len(pairs)]
        for pair in pairs:
            inventory += pair
    return (short(len(rows)) + shorts(rows) + short(len(defs)) + shorts(defs)
            + short(len(inventory)) + bytes(v & 0xff for v in inventory) + short(len(table)) + bytes(table))

def resource_q(data):
    path = os.path.join(data, "quests.txt")
    scripts = dict((int(l.split()[1]), [int(v) for v in l.split()[2:]]) for l in lines(path) if l.startswith("script "))
    # Offset 0 is the script of every id that is not listed: opcode 7, which does nothing.
    cells, table = [7], [0] * 331
    for i in sorted(scripts):
        table[i] = len(cells)
        cells += scripts[i]
    ents = records(path, "entity")
    entities = []
    for i in range(max(50, max(ents) + 1)):
        e = ents.get(i, {"sector": [31], "sprite": [-1]})
        g = lambda k, d=0: e.get(k, [d])[0]
        entities += [packed([g("type"), g("level"), g("value")], [5, 3, 8]), packed([g("x"), g("y"), g("sector")], [5, 5, 6]),
                     packed([g("steps"), g("script")], [5, 11]), g("sprite", -1)]
    return short(len(table)) + shorts(table) + short(len(cells)) + shorts(cells) + short(len(entities)) + shorts(entities)

def maps(data):
    """The sector maps, eight a file "g" + n, and the battle maps "b", one a terrain set."""
    blocks, cur = {}, None
    for line in lines(os.path.join(data, "maps.txt")):
        w = line.split()
        if w[0] in ("sector", "battle"):
            cur = blocks.setdefault((w[0], int(w[1])), {"set": int(w[3]) if len(w) > 3 else 0, "rows": []})
        else:
            cur["rows"].append([int(c) for c in w[0]])
    def body(b, sector):
        rows = b["rows"]
        head = short(b["set"]) if sector else b""
        return head + short(len(rows[0])) + short(len(rows)) + bytes(c for r in rows for c in r) + (short(0) if sector else b"")
    def container(parts):
        return bytes([len(parts)]) + shorts(len(p) for p in parts) + b"".join(parts)
    files = {}
    sectors = sorted(n for k, n in blocks if k == "sector")
    for f in range(sectors[-1] // 8 + 1):
        files["g%d" % f] = container([body(blocks[("sector", n)], True) for n in range(f * 8, min(f * 8 + 8, sectors[-1] + 1))])
    battles = sorted(n for k, n in blocks if k == "battle")
    files["b"] = container([body(blocks[("battle", n)], False) for n in battles])
    return files

SILENT_MIDI = bytes.fromhex("4d546864000000060000000100604d54726b0000000400ff2f00")

def main(data, out):
    os.makedirs(out, exist_ok=True)
    files = {"r": resource_r(data), "t": resource_t(data), "d": resource_d(data), "q": resource_q(data)}
    files.update(maps(data))
    for line in lines(os.path.join(data, "images.txt")):
        name, w, h, rgb = line.split()
        files[name] = image(int(w), int(h), rgb)
    for sound in (0, 1, 2, 7):  # SoundManager loads only these; 3 to 5 play as alerts
        files["%d.mid" % sound] = SILENT_MIDI
    for name, body in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(body)

if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
