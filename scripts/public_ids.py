#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource defined
under res/ the number that the committed R.java holds for it. Run after adding or removing one."""
import os
import re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
RES = os.path.join(ROOT, 'res')
R_JAVA = os.path.join(ROOT, 'java', 'com', 'melnemex', 'whimact', 'R.java')

r_ids = {}
kind = None
for line in open(R_JAVA):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m:
        r_ids[(kind, m.group(1))] = m.group(2)

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer',
              'string-array': 'array', 'array': 'array', 'style': 'style'}
defined = set()
new_ids = set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        text = open(os.path.join(RES, folder, name), encoding='utf-8', errors='ignore').read()
        if kind == 'values':
            if name in ('public.xml', 'ids.xml'):
                continue
            for tag, item_name in re.findall(r'<([\w-]+) name="([\w.]+)"', text):
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], item_name.replace('.', '_')))
        else:
            defined.add((kind, os.path.splitext(name)[0]))
            new_ids.update(re.findall(r'@\+id/(\w+)', text))

ids = sorted(i for i in new_ids if ('id', i) in r_ids)
defined.update(('id', i) for i in ids)
with open(os.path.join(RES, 'values', 'ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s" />\n' % i for i in ids)
    out.write('</resources>\n')

with open(os.path.join(RES, 'values', 'public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by scripts/public_ids.py. -->\n<resources>\n')
    for kind, name in sorted(defined):
        if (kind, name) in r_ids:
            out.write('    <public type="%s" name="%s" id="%s" />\n' % (kind, name, r_ids[(kind, name)]))
    out.write('</resources>\n')
