#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every shipped
resource the id that R.java, the R the code compiles against, holds for it.
Run from the repo root after adding or removing a resource."""
import os, re, xml.etree.ElementTree as ET

RES = "src/main/res"
r_ids, cur = {}, None
for line in open("src/main/java/com/pelnevo/bookcollege/R.java", encoding="utf-8"):
    m = re.search(r"class (\w+)", line)
    if m:
        cur = m.group(1)
        continue
    m = re.search(r"int (\w+) = (\d+);", line)
    if m and cur not in (None, "styleable"):
        r_ids[(cur, m.group(1))] = int(m.group(2))

shipped = set((t, n) for (t, n) in r_ids if t == "id")
for folder in os.listdir(RES):
    kind = folder.split("-")[0]
    for f in os.listdir(os.path.join(RES, folder)):
        if kind != "values":
            shipped.add((kind, f.split(".")[0]))
        elif f not in ("public.xml", "ids.xml"):
            for el in ET.parse(os.path.join(RES, folder, f)).getroot():
                t = el.get("type") if el.tag == "item" else el.tag
                t = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(t, t)
                if t:
                    shipped.add((t, el.get("name")))
                if el.tag == "declare-styleable":
                    shipped.update(("attr", a.get("name")) for a in el if a.tag == "attr")

with open(os.path.join(RES, "values", "ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n) in sorted(k for k in r_ids if k[0] == "id"):
        out.write('    <item type="id" name="%s"/>\n' % n)
    out.write("</resources>\n")
with open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n) in sorted(shipped & set(r_ids), key=lambda k: r_ids[k]):
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, r_ids[(t, n)]))
    out.write("</resources>\n")
