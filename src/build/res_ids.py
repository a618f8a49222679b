#!/usr/bin/env python3
"""Da a los recursos compilados por aapt los ids fijos de R.java.

aapt (v1) siempre pone attr como tipo 1; R.java usa drawable=1, string=2, xml=3.
Este paso corre aapt y renumera los tipos en resources.arsc y las referencias de los
XML binarios del paquete .ap_
(uso: res_ids.py recursos.ap_ AndroidManifest.xml res framework-res.apk)."""
import os, struct, subprocess, sys, zipfile

ORDER = ["drawable", "string", "xml"]  # ids de tipo de R.java, desde 1


def read_pool(b):
    count, styles, flags, start = struct.unpack_from("<IIII", b, 8)
    utf8 = flags & 0x100
    out = []
    for i in range(count):
        p = start + struct.unpack_from("<I", b, 28 + 4 * i)[0]
        if utf8:
            p += 2 if b[p] & 0x80 else 1
            n = b[p] & 0x7f if not b[p] & 0x80 else ((b[p] & 0x7f) << 8) | b[p + 1]
            p += 2 if b[p] & 0x80 else 1
            out.append(b[p:p + n].decode("utf-8"))
        else:
            n = struct.unpack_from("<H", b, p)[0]
            out.append(b[p + 2:p + 2 + 2 * n].decode("utf-16-le"))
    return out


def write_pool(strs):
    data = b""
    offs = []
    for s in strs:
        offs.append(len(data))
        data += struct.pack("<H", len(s)) + s.encode("utf-16-le") + b"\0\0"
    data += b"\0" * (-len(data) % 4)
    start = 28 + 4 * len(strs)
    head = struct.pack("<HHIIIIII", 1, 28, start + len(data), len(strs), 0, 0, start, 0)
    return head + b"".join(struct.pack("<I", o) for o in offs) + data


def chunks(b, p, end):
    while p < end:
        t, hs, size = struct.unpack_from("<HHI", b, p)
        yield p, t, hs, size
        p += size


def fix_table(b, remap):
    out = bytearray(b[:12])
    for p, t, hs, size in chunks(b, 12, len(b)):
        c = b[p:p + size]
        if t == 0x0200:
            types_at, _, keys_at = struct.unpack_from("<III", c, 268)
            names = read_pool(c[types_at:keys_at])
            remap.update({i + 1: ORDER.index(n) + 1 for i, n in enumerate(names) if n in ORDER})
            pool = write_pool(ORDER)
            head = bytearray(c[:hs])
            struct.pack_into("<IIII", head, 268, hs, len(ORDER), hs + len(pool), 0)
            body = bytearray(head + pool)
            key_size = struct.unpack_from("<I", c, keys_at + 4)[0]
            body += c[keys_at:keys_at + key_size]
            for q, ct, chs, csize in chunks(c, keys_at + key_size, len(c)):
                sub = bytearray(c[q:q + csize])
                if ct in (0x0201, 0x0202):
                    if sub[8] not in remap:
                        continue  # attr vacío
                    sub[8] = remap[sub[8]]
                body += sub
            struct.pack_into("<I", body, 4, len(body))
            c = bytes(body)
        out += c
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def fix_xml(b, remap):
    b = bytearray(b)
    for p, t, hs, size in chunks(b, 8, len(b)):
        if t != 0x0102:
            continue
        a_start, a_size, a_count = struct.unpack_from("<HHH", b, p + hs + 8)
        for i in range(a_count):
            v = p + hs + a_start + i * a_size + 12
            kind, data = b[v + 3], struct.unpack_from("<I", b, v + 4)[0]
            if kind == 1 and data >> 24 == 0x7f:
                struct.pack_into("<I", b, v + 4, (data & 0xff00ffff) | remap[(data >> 16) & 0xff] << 16)
    return bytes(b)


def main(path, manifest, res, framework):
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", res, "-I", framework, "-F", path], check=True)
    with zipfile.ZipFile(path) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    remap = {}
    items = [(i, fix_table(d, remap) if i.filename == "resources.arsc" else d) for i, d in items]
    with zipfile.ZipFile(path, "w") as z:
        for i, d in items:
            if i.filename.endswith(".xml") and d[:2] == b"\x03\x00":
                d = fix_xml(d, remap)
            z.writestr(i, d)


if __name__ == "__main__":
    main(*sys.argv[1:])
