#!/usr/bin/env python3
# Builds src/main/assets/data.zip; entries start with "data/" (unzipped into PATH_SOURCE).
import colorsys, json, struct, sys, zipfile, zlib
Z = zipfile.ZipFile(sys.argv[1] if sys.argv[1:] else 'src/main/assets/data.zip', 'w')
def w(p, d): Z.writestr(zipfile.ZipInfo('data/' + p, (2019, 1, 1, 0, 0, 0)), d, zipfile.ZIP_DEFLATED)
def js(p, o): w(p, json.dumps(o, indent=1))
def sp(p): w(p + '/skeleton.json', '{}')  # spine folder for the engine stand-in
n = [0]
def png(p):  # 48x48, one solid circle/square/diamond, own colour
    k = n[0] = n[0] + 1
    c = bytes(int(v * 255) for v in colorsys.hsv_to_rgb(k * .618 % 1, .5 + k % 2 * .4, .95 - k % 3 * .2)) + b'\xff'
    f = lambda a, b: (a * a + b * b < 400, max(a, b) < 18, a + b < 23)[k % 3]
    r = b''.join(b'\0' + b''.join(c if f(abs(x - 23.5), abs(y - 23.5)) else bytes(4) for x in range(48)) for y in range(48))
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    w(p + '/thumbnail.png', b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', 48, 48, 8, 6, 0, 0, 0))
      + ch(b'IDAT', zlib.compress(r, 9)) + ch(b'IEND', b''))
sp('skeletons/neuter/normal/preview/shared/person')
for d in ('avatar', 'poster', 'dog_shared'): sp('dog/' + d)
NONE = ('wrinkle', 'eyebag', 'glass', 'hat')  # first asset is "none" (no thumbnail: editor shows btn_none)
for gi, (g, forms) in enumerate([('male', ['normal', 'fat', 'strong']), ('female', ['normal', 'chubbiness', 'hot'])]):
    G, sk, hc = (gi + 1) * 10000, [], []
    for fi, f in enumerate(forms):
        cs = []
        for t, W, H in (('gif', 240, 240), ('preview', 540, 720)):
            p = f + '/' + t + '/person'
            sp('skeletons/%s/%s' % (g, p))
            cs.append({'type': t, 'width': W, 'height': H, 'assets': [{'id': 1, 'name': 'person', 'gender': g, 'path': p}]})
        sk.append({'display': f.capitalize(), 'bodilyform': f, 'components': cs})
        b = 'attachments/%s/bodilyform/%s' % (g, f)
        js(b + '/index.json', {'components': [{'typeid': t, 'display': t.capitalize(), 'formpath': b, 'assets': [
            {'id': G + 5000 + fi * 100 + i * 10 + s, 'name': 'style%d' % s, 'path': b + '/clothes/style%d' % s}
            for s in (1, 2, 3)]} for i, t in enumerate('body arm forearm hand hip thigh leg foot'.split())]})
        for s in (1, 2, 3): png(b + '/clothes/style%d' % s)
    js('skeletons/%s/index.json' % g, {'skeletons': sk})
    for ti, t in enumerate('face hair brow eye mouth wrinkle eyebag rouge glass hat'.split(), 1):
        b, o = 'attachments/%s/headform/%s' % (g, t), t in NONE
        ns = ['none'] * o + [t + str(i) for i in range(1, 4 - o)]
        for m in ns[o:]: png(b + '/' + m)
        hc.append({'typeid': t, 'display': t.capitalize(), 'formpath': b, 'assets': [
            {'id': G + ti * 100 + i + 1, 'name': m, 'path': b + '/' + m} for i, m in enumerate(ns)]})
    js('attachments/%s/headform/index.json' % g, {'components': hc})
C = lambda t, a, *c: {'type': t, 'aftertypeid': a, 'display': a.capitalize(), 'version': '1', 'keys': c[0], 'colors': c}
js('attachments/neuter/color.json', [
    C('skincolor', 'face', ['0xF2C9A8', '0xD9A27E'], ['0xE0AC82', '0xC08660'], ['0xB97A50', '0x985C38']),
    C('haircolor', 'hair', ['0x3A2A20', '0x1E140E'], ['0x8A5A30', '0x5E3C1E'], ['0xD8B060', '0xB08838'])])
Z.close()
