#!/usr/bin/env python3
# The resources step of the build: python3 app/aapt.py <repo root> <app target dir>
#
# 1. Copies the res of every unpacked AAR (<root>/aar/target/unpacked/*/) to <target>/aar-res/,
#    rewriting the aapt2 shorthand <id name="x"/> that aapt1 rejects.
# 2. Copies src/main/res to <target>/app-res with a values/public.xml made from the shipped R.java
#    that pins its ids (and declares its ids), then runs aapt1 over it and the AARs' res, giving
#    <target>/res.ap_ and the R classes in <target>/r-gen. aapt1 needs attr to be type 0x01, so
#    public.xml puts attr at 0x01 and anim at 0x03.
# 3. Swaps type ids 0x01 and 0x03 back everywhere in the .ap_ (resources.arsc and every binary
#    XML) and in the generated R classes, so that anim is 0x7f01.... and attr 0x7f03.... as in
#    R.java. Styleable arrays hold only attrs, which all move together, so they stay sorted.
# 4. Checks every id of the shipped R.java against aapt's app R, then deletes that generated
#    R.java (the shipped one is compiled; the libraries' R classes stay in r-gen).
import os, re, shutil, struct, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

root, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R = os.path.join(target, 'r-gen/com/dordatec/charge/R.java')


def swap(rid):
    """0x7f01xxxx <-> 0x7f03xxxx, any other id unchanged."""
    if rid >> 24 == 0x7f and (rid >> 16) & 0xff in (1, 3):
        return rid ^ 0x20000
    return rid


def fix_id(buf, off):
    struct.pack_into('<I', buf, off, swap(struct.unpack_from('<I', buf, off)[0]))


def fix_value(buf, off):
    """A Res_value at off: swap it if it is a (dynamic) reference or attribute."""
    if buf[off + 3] in (0x01, 0x02, 0x07, 0x08):
        fix_id(buf, off + 4)


def chunks(buf, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', buf, start)
        yield start, ctype, hsize
        start += size


def fix_arsc(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    for pkg, ctype, phsize in chunks(buf, hsize, size):
        if ctype != 0x0200:  # the global string pool
            continue
        pkg_end = pkg + struct.unpack_from('<I', buf, pkg + 4)[0]
        # type names: string i names type i + 1, so swap the offsets of strings 0 and 2
        pool = pkg + struct.unpack_from('<I', buf, pkg + 268)[0]
        offsets = pool + struct.unpack_from('<H', buf, pool + 2)[0]
        first, second, third = struct.unpack_from('<III', buf, offsets)
        struct.pack_into('<III', buf, offsets, third, second, first)
        struct.pack_into('<I', buf, pool + 16, struct.unpack_from('<I', buf, pool + 16)[0] & ~1)  # not sorted
        for c, ctype, chsize in chunks(buf, pkg + phsize, pkg_end):
            if ctype in (0x0201, 0x0202) and buf[c + 8] in (1, 3):  # type and typeSpec ids
                buf[c + 8] ^= 2
            if ctype != 0x0201:
                continue
            count, entries = struct.unpack_from('<II', buf, c + 12)
            assert buf[c + 9] == 0, 'sparse type chunk'
            for i in range(count):
                off = struct.unpack_from('<I', buf, c + chsize + 4 * i)[0]
                if off == 0xffffffff:
                    continue
                e = c + entries + off
                esize, flags = struct.unpack_from('<HH', buf, e)
                if not flags & 1:  # a single value
                    fix_value(buf, e + esize)
                    continue
                fix_id(buf, e + 8)  # bag parent
                for m in range(struct.unpack_from('<I', buf, e + 12)[0]):
                    fix_id(buf, e + esize + 12 * m)  # key (an attr in styles)
                    fix_value(buf, e + esize + 12 * m + 4)
    return buf


def fix_xml(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    for c, ctype, chsize in chunks(buf, hsize, size):
        csize = struct.unpack_from('<I', buf, c + 4)[0]
        if ctype == 0x0180:  # resource ids of the attribute names
            for off in range(c + chsize, c + csize, 4):
                fix_id(buf, off)
        elif ctype == 0x0102:  # start element: typed attribute values
            start, asize, count = struct.unpack_from('<HHH', buf, c + chsize + 8)
            for i in range(count):
                fix_value(buf, c + chsize + start + asize * i + 12)
        elif ctype == 0x0104:  # text
            fix_value(buf, c + chsize + 4)
    return buf


def r_ids(path):
    """{(class, name): id} of the int fields of an R.java, styleables left out."""
    ids, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls != 'styleable':
            ids[cls, m.group(1)] = int(m.group(2), 0)
    return ids


# 1. the AARs' res and the packages of those with an R
unpacked = os.path.join(root, 'aar/target/unpacked')
res_args, packages = [], []
for name in sorted(os.listdir(unpacked)):
    aar = os.path.join(unpacked, name)
    if os.path.isdir(aar + '/res'):
        dst = os.path.join(target, 'aar-res', name)
        shutil.rmtree(dst, ignore_errors=True)
        shutil.copytree(aar + '/res', dst)
        for d in os.listdir(dst):
            if d.startswith('values'):
                for f in os.listdir(os.path.join(dst, d)):
                    p = os.path.join(dst, d, f)
                    text = open(p, encoding='utf-8').read()
                    open(p, 'w', encoding='utf-8').write(
                        re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text))
        res_args += ['-S', dst]
    r_txt = aar + '/R.txt'
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        package = ET.parse(aar + '/AndroidManifest.xml').getroot().get('package')
        if package not in packages:
            packages.append(package)

# 2. the app's res with the pins of the shipped R.java, then aapt
shipped = r_ids(os.path.join(root, 'src/main/java/com/dordatec/charge/R.java'))
app_res = os.path.join(target, 'app-res')
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(root, 'src/main/res'), app_res)
with open(os.path.join(app_res, 'values/public.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n')
    for (c, n), v in shipped.items():
        name = n.replace('_', '.') if c == 'style' else n
        if c == 'id':
            f.write('<item type="id" name="%s"/>\n' % n)
        f.write('<public type="%s" name="%s" id="0x%08x"/>\n' % (c, name, swap(v)))
    f.write('</resources>\n')
ap = os.path.join(target, 'res.ap_')
gen = os.path.join(target, 'r-gen')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
       '--min-sdk-version', '21', '--target-sdk-version', '34', '-F', ap, '-J', gen,
       '-S', app_res] + res_args
if packages:
    cmd += ['--extra-packages', ':'.join(packages)]
if subprocess.call(cmd) != 0:
    sys.exit('aapt failed')

# 3. swap 0x01 and 0x03 in the .ap_ and the R classes
with zipfile.ZipFile(ap) as z:
    entries = [(info, bytearray(z.read(info))) for info in z.infolist()]
with zipfile.ZipFile(ap + '.tmp', 'w') as z:
    for info, data in entries:
        if info.filename == 'resources.arsc':
            data = fix_arsc(data)
        elif info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':
            data = fix_xml(data)
        out = zipfile.ZipInfo(info.filename, info.date_time)
        out.compress_type, out.external_attr = info.compress_type, info.external_attr
        z.writestr(out, bytes(data))
os.replace(ap + '.tmp', ap)
for d, _, files in os.walk(gen):
    for f in files:
        p = os.path.join(d, f)
        text = open(p, encoding='utf-8').read()
        open(p, 'w', encoding='utf-8').write(
            re.sub(r'0x7f0([13])([0-9a-fA-F]{4})', lambda m: '0x7f0%d%s' % (4 - int(m.group(1)), m.group(2)), text))

# 4. the shipped R.java against aapt's, then drop aapt's
made = r_ids(APP_R)
os.remove(APP_R)
wrong = ['R.%s.%s = 0x%08x, aapt: %s' % (c, n, v, '0x%08x' % made[c, n] if (c, n) in made else 'none')
         for (c, n), v in shipped.items()
         if made.get((c, n)) != v]
if wrong:
    sys.exit('ids of the shipped R.java that aapt did not give:\n' + '\n'.join(wrong))
