#!/usr/bin/env python3
"""Writes the game's data files from the readable sources in data/.

    python3 tools/gendata.py DATA_DIR OUT_DIR

OUT_DIR gets the resources that GameMain opens at the root of the MIDlet jar: "r" (font, texts,
sprite frames), the images "0" to "11" and "l0", "t" (terrain sets) and the sounds. The images
are blank placeholders of one colour and the sounds are silent MIDI files.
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

SILENT_MIDI = bytes.fromhex("4d546864000000060000000100604d54726b0000000400ff2f00")

def main(data, out):
    os.makedirs(out, exist_ok=True)
    files = {"r": resource_r(data), "t": resource_t(data)}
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
