#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun-plugin in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes
go to target/classes and target/test-classes, their resources are rewritten where Debian's aapt
(v1, framework API 29) rejects them, then aapt links src/main/res with them. R classes for the
app and for each library package are written from aapt's R.txt, and Robolectric is pointed at
the linked resources. Downloads nothing.
"""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.jalnolor.mafiaway'
# Framework attributes newer than API 29 that library code reads through its styleables.
NEWER_ANDROID_ATTRS = {'lStar': 0x01010647}


def unpack(kind, classes_dir):
    libs = []
    for aar in sorted(glob.glob(f'{T}/aars/{kind}/*.aar')):
        name = os.path.basename(aar)[:-4]
        out = f'{T}/aar/{name}'
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        package = re.search(r'package="([^"]+)"', open(f'{out}/AndroidManifest.xml').read()).group(1)
        libs.append((name, out, package))
    return libs


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)

    def styleable(m):
        seen, body = set(), []
        for attr in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name in seen or name.startswith('android:') and name[8:] in NEWER_ANDROID_ATTRS:
                continue
            seen.add(name)
            if name.startswith('android:'):
                attr = re.sub(r'\s*format="[^"]*"', '', attr)
            body.append(attr)
        return m.group(1) + ''.join(body) + m.group(3)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', styleable, text, flags=re.S)
    return text


def fix_library(src, dst):
    """Copies one library's res to dst, rewritten for aapt v1 and API 29."""
    shutil.copytree(src, dst)
    files = glob.glob(f'{dst}/**/*.xml', recursive=True)
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
            macros[name] = value.strip()
    for f in files:
        text = open(f).read()
        for name, value in macros.items():
            text = text.replace(f'@macro/{name}"', f'{value}"').replace(f'>@macro/{name}<', f'>{value}<')
        if '/values' in f:
            text = fix_values(text)
        for attr in NEWER_ANDROID_ATTRS:
            text = re.sub(rf'\s*android:{attr}="[^"]*"', '', text)
            text = re.sub(rf'\s*<item name="android:{attr}">[^<]*</item>', '', text)
        open(f, 'w').write(text)
    drop_missing(dst)


def drop_missing(res):
    """Removes what names @android:color/system_* (not public at API 29), then what names that."""
    removed, pattern = set(), r'@android:color/system_'
    while True:
        changed = False
        refs = [pattern] + [rf'@{t}/{n}\b' for t, n in removed]
        for f in glob.glob(f'{res}/**/*.xml', recursive=True):
            text = open(f).read()
            kind = os.path.basename(os.path.dirname(f)).split('-')[0]
            if kind != 'values':
                if any(re.search(r, text) for r in refs):
                    os.remove(f)
                    removed.add((kind, os.path.basename(f)[:-4]))
                    changed = True
                continue

            def item(m):
                nonlocal changed
                if any(re.search(r, m.group(0)) for r in refs):
                    tag, name = m.group(1), m.group(2)
                    if tag == 'style':
                        return re.sub(r'\s*<item name="[^"]+">[^<]*(' + '|'.join(refs) + r')[^<]*</item>', '', m.group(0))
                    typ = re.search(r'type="([^"]+)"', m.group(0))
                    removed.add((typ.group(1) if tag == 'item' and typ else tag, name))
                    changed = True
                    return ''
                return m.group(0)
            new = re.sub(r'<(\w+)\s+name="([^"]+)"[^>]*?(?:/>|>.*?</\1>)', item, text, flags=re.S)
            if new != text:
                open(f, 'w').write(new)
        if not changed:
            return


def ids_file(dirs, out):
    ids = set()
    for d in dirs:
        for f in glob.glob(f'{d}/**/*.xml', recursive=True):
            ids.update(re.findall(r'@\+id/([\w.]+)', open(f).read()))
    os.makedirs(f'{out}/values', exist_ok=True)
    with open(f'{out}/values/ids.xml', 'w') as w:
        w.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')


def read_symbols(path):
    symbols = {}
    for line in open(path):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
        if m:
            symbols[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return symbols


def put_back_newer_attrs(app, lib):
    """Adds framework attrs newer than API 29 to the styleables whose library code reads them."""
    for typ, member in lib:
        for attr, attr_id in NEWER_ANDROID_ATTRS.items():
            name = member[:-len(f'_android_{attr}')]
            if typ != 'styleable' or not member.endswith(f'_android_{attr}') or ('styleable', name) not in app \
                    or ('styleable', member) in app:
                continue
            ids = [int(x, 16) for x in app[('styleable', name)][1].strip('{} ').split(',') if x.strip()]
            pairs = [(ids[int(app[('styleable', m)][1])], m) for t, m in lib
                     if t == 'styleable' and m.startswith(name + '_') and ('styleable', m) in app
                     and app[('styleable', m)][0] == 'int']
            pairs = sorted(pairs + [(attr_id, member)])
            app[('styleable', name)] = ('int[]', '{ ' + ', '.join(f'0x{i:08x}' for i, _ in pairs) + ' }')
            for index, (_, m) in enumerate(pairs):
                app[('styleable', m)] = ('int', str(index))


def write_r(package, symbols, names, final, out):
    types = {}
    for (typ, name) in names:
        if (typ, name) in symbols:
            types.setdefault(typ, []).append(name)
    mod = 'public static final' if final else 'public static'
    lines = [f'package {package};', '', 'public final class R {']
    for typ in sorted(types):
        lines.append(f'  public static final class {typ} {{')
        for name in sorted(types[typ]):
            jtype, value = symbols[(typ, name)]
            lines.append(f'    {mod} {jtype} {name} = {value};')
        lines.append('  }')
    lines.append('}')
    path = f'{out}/{package.replace(".", "/")}/R.java'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('\n'.join(lines) + '\n')


def main():
    os.makedirs(f'{T}/classes', exist_ok=True)
    os.makedirs(f'{T}/test-classes', exist_ok=True)
    libs = unpack('main', f'{T}/classes')
    unpack('test', f'{T}/test-classes')

    shutil.rmtree(f'{T}/lib-res', ignore_errors=True)
    res_dirs = []
    for name, out, package in libs:
        if os.path.isdir(f'{out}/res') and os.listdir(f'{out}/res'):
            fix_library(f'{out}/res', f'{T}/lib-res/{name}')
            res_dirs.append(f'{T}/lib-res/{name}')
    ids_file(['src/main/res'] + res_dirs, f'{T}/lib-res/_ids')

    gen = f'{T}/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', '-S', f'{T}/lib-res/_ids']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-A', 'src/main/assets', '-I', FRAMEWORK, '-J', f'{T}/aapt', '--output-text-symbols', f'{T}/aapt',
            '--min-sdk-version', '23', '--target-sdk-version', '34', '-F', f'{T}/resources.ap_']
    os.makedirs(f'{T}/aapt', exist_ok=True)
    subprocess.run(cmd, check=True)

    app = read_symbols(f'{T}/aapt/R.txt')
    lib_symbols = {}
    for name, out, package in libs:
        if package != APP and package not in lib_symbols and os.path.exists(f'{out}/R.txt'):
            lib_symbols[package] = read_symbols(f'{out}/R.txt')
            put_back_newer_attrs(app, lib_symbols[package])
    write_r(APP, app, app.keys(), True, gen)
    for package, symbols in lib_symbols.items():
        write_r(package, app, symbols.keys(), False, gen)

    config = f'{T}/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(config), exist_ok=True)
    base = os.path.abspath('.')
    with open(config, 'w') as w:
        w.write(f'android_resource_apk={base}/{T}/resources.ap_\n'
                f'android_merged_manifest={base}/src/main/AndroidManifest.xml\n'
                f'android_merged_assets={base}/src/main/assets\n'
                f'android_custom_package={APP}\n')


if __name__ == '__main__':
    main()
