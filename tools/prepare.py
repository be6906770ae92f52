#!/usr/bin/env python3
"""Android pre-step for a plain Maven build (no Gradle, no Android SDK).

1. Maven collects the dependency graph (POMs only; .mvn/maven.config loads .mvn/aar,
   which makes Maven read type "aar" as <artifactId>-<version>.jar on the class path).
2. Every AAR in the graph is downloaded and its classes.jar is put into the local
   repository as <artifactId>-<version>.jar (an untracked file: Maven accepts it).
3. Debian's aapt compiles app + library resources into target/android/resources.ap_
   (read by Robolectric through src/test/resources/com/android/tools/test_config.properties)
   and writes R.java for the app and every library package; javac puts them in target/classes.
Arguments are passed to every mvn call (e.g. -Dmaven.repo.local=/some/repo).
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

MVN = ['mvn', '-B', '-q'] + sys.argv[1:]
DEP = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1'
HELP = 'org.apache.maven.plugins:maven-help-plugin:3.5.1'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'   # API 29, package android-framework-res
OUT, GEN, MANIFEST = 'target/android', 'target/android/r', 'src/main/AndroidManifest.xml'
POM_NS = '{http://maven.apache.org/POM/4.0.0}'

def run(cmd):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode:
        sys.exit(r.stdout[-6000:] + '\nFAILED: ' + ' '.join(cmd))
    return re.sub(r'\x1b\[[0-9;]*m', '', r.stdout)

shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(GEN)

# 1. dependency graph (collection only, no artifact files needed) and the local repository
repo = run(MVN + [f'{DEP}:tree', f'-DoutputFile={OUT}/deps.txt', f'{HELP}:evaluate',
                  '-Dexpression=settings.localRepository', '-DforceStdout']).strip().splitlines()[-1]
aars = []
for line in open(f'{OUT}/deps.txt'):
    coords = re.sub(r'^[|\\+\- ]*', '', line).split()[0].split(':')
    if len(coords) < 5:
        continue                                     # the project itself
    g, a, v = coords[0], coords[1], coords[-2]       # g:a:type[:classifier]:version:scope
    d = os.path.join(repo, *g.split('.'), a, v)
    if ET.parse(os.path.join(d, f'{a}-{v}.pom')).getroot().findtext(POM_NS + 'packaging') == 'aar' \
            and (g, a, v, d) not in aars:
        aars.append((g, a, v, d))

# 2. download the .aar files: a throw-away POM, without .mvn/aar so that type aar means the .aar file
deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
               '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
               '</exclusion></exclusions></dependency>\n' for g, a, v, d in aars)
with open(f'{OUT}/fetch.xml', 'w') as f:
    f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>fetch</artifactId>'
            f'<version>0</version><dependencies>\n{deps}</dependencies></project>\n')
run(MVN + ['-Dmaven.ext.class.path=', '-f', f'{OUT}/fetch.xml', f'{DEP}:resolve'])

# 3. classes.jar -> <a>-<v>.jar next to the .aar; res/ -> target/android/res/NNN-<a>; R packages
res_dirs, packages = [], []
for i, (g, a, v, d) in enumerate(aars):
    with zipfile.ZipFile(os.path.join(d, f'{a}-{v}.aar')) as z:
        names = z.namelist()
        jar = os.path.join(d, f'{a}-{v}.jar')
        if not os.path.exists(jar):                  # (KMP root AARs hold no classes.jar: empty jar)
            with open(jar + '.tmp', 'wb') as f:
                if 'classes.jar' in names:
                    f.write(z.read('classes.jar'))
                else:
                    zipfile.ZipFile(f, 'w').close()
            os.replace(jar + '.tmp', jar)
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        for n in res:
            data = z.read(n)
            if n.endswith('.xml'):                   # what aapt 1 / framework-res.apk (API 29) lack:
                data = re.sub(rb'<id name=("[^"]*")\s*/>', rb'<item type="id" name=\1/>', data)
                # android:lStar is API 31; a local attr keeps the R.styleable.*_android_lStar field
                data = data.replace(b'<attr name="android:lStar"/>', b'<attr name="android_lStar" format="float"/>')
            p = os.path.join(OUT, 'res', f'{i:03d}-{a}', n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(data)
        if res:
            res_dirs.append(os.path.join(OUT, 'res', f'{i:03d}-{a}', 'res'))
        if 'R.txt' in names and z.read('R.txt').strip():
            pkg = ET.fromstring(z.read('AndroidManifest.xml')).get('package')
            if pkg and pkg not in packages:
                packages.append(pkg)

# 4. aapt: one resource table (app first, so it overrides libraries), R.java for every package
app_pkg = ET.parse(MANIFEST).getroot().get('package')
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
       '-F', f'{OUT}/resources.ap_', '-m', '-J', GEN,
       '--extra-packages', ':'.join(p for p in packages if p != app_pkg)]
for s in (['src/main/res'] if os.path.isdir('src/main/res') else []) + res_dirs:
    cmd += ['-S', s]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
run(cmd)
own = os.path.join(*app_pkg.split('.'), 'R.java')    # a hand-written app R wins (ids pinned by public.xml)
if any(os.path.exists(os.path.join(s, own)) for s in ('src/main/java', 'src/main/kotlin')):
    os.remove(os.path.join(GEN, own))

# 5. R classes straight into target/classes (on every compile and test class path)
# (staged compile: the hand-written app R.java too, until Maven compiles src/main/java itself)
run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', 'target/classes']
    + [os.path.join(d, f) for d, _, fs in os.walk(GEN) for f in fs if f == 'R.java']
    + [os.path.join('src/main/java', own)])
print(f'prepare: {len(aars)} AARs, {len(res_dirs)} with resources, {len(packages)} R packages')
