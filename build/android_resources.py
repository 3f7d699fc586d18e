#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1) for Robolectric.

Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
(target/classes; test-only AARs in target/aar-test-classes), rewrites the aapt2-only syntax of
their resources, builds a tiny "android" package with the framework resources newer than
Debian's framework-res.apk, then links everything into target/resources.ap_ with the app's R and
each library's R, and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = os.path.expanduser(
    '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/'
    'android-all-15-robolectric-14663667-2.jar')
APP_PACKAGE = 'com.wellaria.trackerpro'
# the first commit holds this library's R, with its own numbers
KEEP_R = {'androidx.cardview'}


def run(cmd):
    # aapt warns by the hundred about the shim's ids; show its output only when it fails
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        raise SystemExit(result.stdout + result.stderr)


def unpack(aar, classes_dir):
    dest = os.path.join(TARGET, 'aar-x', os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('module-info.class') or name.startswith('META-INF/versions/'):
                        continue
                    z.extract(name, classes_dir)
    return dest


def patch_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text, macros


def patch_res(res):
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text, found = patch_values(f.read())
        macros.update(found)
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        for name, value in macros.items():
            text = text.replace('@macro/' + name, value)
        if not os.path.basename(os.path.dirname(path)).startswith('values'):
            text = text.replace('="@id/', '="@+id/')
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)


def android_refs(res_dirs):
    pattern = re.compile(r'@android:([a-z]+)/(\w+)|\?android:(?:attr/)?(\w+)|name="android:(\w+)"')
    refs = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8') as f:
                for m in pattern.finditer(f.read()):
                    if m.group(1):
                        refs.add((m.group(1), m.group(2)))
                    else:
                        refs.add(('attr', m.group(3) or m.group(4)))
    return refs


def framework_shim(res_dirs):
    """Declares with their API 35 ids the framework resources that framework-res.apk lacks."""
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True,
                          text=True, check=True).stdout
    known = set(re.findall(r'spec resource 0x[0-9a-f]+ android:([a-z]+)/(\w+)', dump))
    missing = sorted(android_refs(res_dirs) - known)
    shim = os.path.join(TARGET, 'android-shim')
    os.makedirs(os.path.join(shim, 'res', 'values'), exist_ok=True)
    ids = {}
    for kind in sorted({kind for kind, _ in missing}):
        javap = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL, 'android.R$' + kind],
                               capture_output=True, text=True, check=True).stdout
        ids[kind] = dict(re.findall(r'int (\w+) = (-?\d+);', javap))
    public, values = [], []
    for kind, name in missing:
        if name not in ids[kind]:
            continue
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(ids[kind][name])))
        values.append('  <attr name="%s" format="float"/>' % name if kind == 'attr'
                      else '  <item type="%s" name="%s">#ff000000</item>' % (kind, name))
    with open(os.path.join(shim, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(public))
    with open(os.path.join(shim, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(values))
    with open(os.path.join(shim, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    apk = os.path.join(shim, 'android-shim.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(shim, 'AndroidManifest.xml'),
         '-S', os.path.join(shim, 'res'), '-I', FRAMEWORK, '-F', apk])
    return apk


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
            symbols[(rtype, name)] = (kind, value)
    return symbols


def write_library_r(package, lib_symbols, app_symbols, out):
    classes = {}
    for rtype, name in lib_symbols:
        if (rtype, name) in app_symbols:
            kind, value = app_symbols[(rtype, name)]
            classes.setdefault(rtype, []).append('    public static final %s %s = %s;' % (kind, name, value))
    body = ''.join('  public static final class %s {\n%s\n  }\n' % (rtype, '\n'.join(fields))
                   for rtype, fields in sorted(classes.items()))
    path = os.path.join(out, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
    classes = os.path.join(TARGET, 'classes')
    libs = [unpack(aar, classes) for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar')))]
    for aar in glob.glob(os.path.join(TARGET, 'aar-test', '*.aar')):
        unpack(aar, os.path.join(TARGET, 'aar-test-classes'))
    lib_res = [os.path.join(lib, 'res') for lib in libs if os.path.isdir(os.path.join(lib, 'res'))]
    for res in lib_res:
        patch_res(res)
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    shim = framework_shim([app_res] + lib_res)

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-A', os.path.join(ROOT, 'src', 'main', 'assets'),
           '-I', shim, '-I', FRAMEWORK, '-J', gen, '--output-text-symbols', TARGET,
           '-F', os.path.join(TARGET, 'resources.ap_'), '-S', app_res]
    for res in lib_res:
        cmd += ['-S', res]
    run(cmd)
    # the first commit holds the Manifest class that aapt makes of the declared permission
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'Manifest.java'))

    app_symbols = read_symbols(os.path.join(TARGET, 'R.txt'))
    for lib in libs:
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        r_txt = os.path.join(lib, 'R.txt')
        if not (os.path.exists(manifest) and os.path.exists(r_txt)):
            continue
        with open(manifest, encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package in KEEP_R or package == APP_PACKAGE:
            continue
        write_library_r(package, read_symbols(r_txt), app_symbols, gen)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
            os.path.join(TARGET, 'resources.ap_'), APP_PACKAGE))


if __name__ == '__main__':
    main()
