#!/usr/bin/env python3
"""Android part of the Maven build (phase initialize), run by exec-maven-plugin.

- explodes the classes of every AAR dependency (target/aar-classpath.txt) into target/classes;
- compiles the AARs' res/ and src/main/res with aapt2 and links them against Debian's framework-res.apk;
- keeps the ids of the hand-written R classes (every R.java in src/main/java and stubs/): their int fields,
  and the attrs their styleable arrays name, are pinned with --stable-ids; the build fails if one is not kept;
- writes R classes for the AAR packages and for project packages that use an R but have none;
- writes com/android/tools/test_config.properties so Robolectric loads the linked resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.join(BASE, 'target')
WORK = os.path.join(TARGET, 'android')
CLASSES = os.path.join(TARGET, 'classes')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
SOURCE_ROOTS = [os.path.join(BASE, 'src', 'main', 'java'), os.path.join(BASE, 'stubs')]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.ixvizo.smarthome'


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return result.stdout


def explode_aars():
    listing = os.path.join(WORK, 'exploded-files.txt')
    if os.path.exists(listing):
        for line in open(listing):
            path = os.path.join(CLASSES, line.strip())
            if line.strip() and os.path.isfile(path):
                os.remove(path)
    shutil.rmtree(os.path.join(WORK, 'aars'), ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    written, aars = [], []
    text = open(os.path.join(TARGET, 'aar-classpath.txt')).read().strip()
    for aar in [p for p in text.split(os.pathsep) if p]:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(WORK, 'aars', name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('/') or entry.startswith('META-INF/'):
                        continue
                    z.extract(entry, CLASSES)
                    written.append(entry)
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        aars.append((name, package, os.path.join(out, 'res')))
    with open(listing, 'w') as f:
        f.write('\n'.join(written))
    return aars


def hand_written_r():
    """(type, field) -> id for every hand-written R class; the packages that have one."""
    ids, packages = {}, set()
    for root in SOURCE_ROOTS:
        for folder, _, files in os.walk(root):
            if 'R.java' not in files:
                continue
            text = open(os.path.join(folder, 'R.java'), encoding='utf-8').read()
            packages.add(re.search(r'^package ([\w.]+);', text, re.M).group(1))
            for block in re.finditer(r'static (?:final )?class (\w+) \{(.*?)\n\s*\}(?!;)', text, re.S):
                kind, body = block.group(1), block.group(2)
                if kind == 'styleable':
                    arrays = {m.group(1): [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', m.group(2))]
                              for m in re.finditer(r'int\[\] (\w+) = \{(.*?)\}', body, re.S)}
                    for m in re.finditer(r'int (\w+) = (\d+);', body):
                        for style, values in arrays.items():
                            attr = m.group(1)[len(style) + 1:]
                            if m.group(1).startswith(style + '_') and not attr.startswith('android_'):
                                put(ids, ('attr', attr), values[int(m.group(2))], folder)
                    continue
                for m in re.finditer(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body):
                    put(ids, (kind, m.group(1)), int(m.group(2), 0), folder)
    return ids, packages


def put(ids, key, value, where):
    if ids.get(key, value) != value:
        sys.exit('R: %s/%s has two ids (%s)' % (key[0], key[1], where))
    ids[key] = value


def packages_without_r(with_r):
    used = set()
    for root in SOURCE_ROOTS:
        for folder, _, files in os.walk(root):
            for name in files:
                if not name.endswith('.java'):
                    continue
                text = open(os.path.join(folder, name), encoding='utf-8', errors='replace').read()
                used.update(re.findall(r'^import ([\w.]+)\.R;', text, re.M))
                own = re.search(r'^package ([\w.]+);', text, re.M)
                if own and re.search(r'(?<![\w.])R\.\w+\.\w', text) and not re.search(r'^import [\w.]+\.R;', text, re.M):
                    used.add(own.group(1))
    return {p for p in used if p.startswith('com.ixvizo.')} - with_r


def compile_res(aars):
    compiled = os.path.join(WORK, 'compiled')
    shutil.rmtree(compiled, ignore_errors=True)
    os.makedirs(compiled)
    zips = []
    for name, _, res in aars + [('app', APP_PACKAGE, APP_RES)]:
        if os.path.isdir(res) and os.listdir(res):
            out = os.path.join(compiled, name + '.zip')
            run('aapt2', 'compile', '--dir', res, '-o', out)
            zips.append(out)
    return zips


def link(zips, extra_packages, stable=None, java=None):
    apk = os.path.join(WORK, 'resources.ap_')
    ids_out = os.path.join(WORK, 'ids.txt')
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', MANIFEST, '-o', apk, '--auto-add-overlay',
           '--no-version-vectors', '--non-final-ids', '--emit-ids', ids_out]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    if extra_packages:
        cmd += ['--extra-packages', ':'.join(sorted(extra_packages))]
    if stable:
        cmd += ['--stable-ids', stable]
    if java:
        cmd += ['--java', java]
    for z in zips:
        cmd += ['-R', z]
    run(*cmd)
    emitted = {}
    for line in open(ids_out):
        m = re.match(r'[\w.]+:(\w+)/(\S+) = (0x[0-9a-f]+)', line.strip())
        if m:
            emitted[(m.group(1), m.group(2))] = int(m.group(3), 16)
    return apk, emitted


def main():
    os.makedirs(WORK, exist_ok=True)
    aars = explode_aars()
    ids, with_r = hand_written_r()
    zips = compile_res(aars)
    extra = {p for _, p, _ in aars} | packages_without_r(with_r)
    _, first = link(zips, extra)
    by_field = {(kind, name.replace('.', '_').replace('-', '_')): (kind, name) for kind, name in first}
    stable = os.path.join(WORK, 'stable-ids.txt')
    pinned = {}
    with open(stable, 'w') as f:
        for key, value in sorted(ids.items()):
            if key in by_field:
                pinned[by_field[key]] = value
                f.write('%s:%s/%s = 0x%08x\n' % (APP_PACKAGE, by_field[key][0], by_field[key][1], value))
    java = os.path.join(WORK, 'r-java')
    shutil.rmtree(java, ignore_errors=True)
    apk, second = link(zips, extra, stable, java)
    lost = ['%s/%s' % k for k, v in pinned.items() if second.get(k) != v]
    if lost:
        sys.exit('R: ids not kept for ' + ', '.join(lost))
    shutil.rmtree(GEN, ignore_errors=True)
    for package in sorted(extra):
        source = os.path.join(java, *package.split('.'), 'R.java')
        dest = os.path.join(GEN, *package.split('.'))
        os.makedirs(dest, exist_ok=True)
        shutil.copy(source, dest)
    config = os.path.join(CLASSES, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, apk, APP_PACKAGE))
    print('android resources: %d AARs, %d ids pinned, R for %d packages' % (len(aars), len(pinned), len(extra)))


if __name__ == '__main__':
    main()
