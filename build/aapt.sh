#!/bin/bash
# Makes R.java and the resource APK with Debian's aapt from src/main/res, the manifest and each AAR's res;
# the AARs' classes go to target/classes.
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes
pkgs=""; res=""
for a in $t/aar/*.aar; do d=$t/aar/$(basename $a .aar); [ -d $d ] || unzip -qo $a -d $d; done
# ActionBarSherlock declares some attributes that appcompat also declares, with other formats:
# its own declarations of those names become references to appcompat's.
abs=$t/aar/actionbarsherlock/res/values/values.xml
[ -f $abs ] && python3 - $abs $(ls $t/aar/*/res/values/values.xml | grep -v actionbarsherlock) <<'PY'
import re, sys
own = open(sys.argv[1]).read()
names = set()
for f in sys.argv[2:]:
    names |= set(re.findall(r'<attr (?:format="[^"]*" )?name="(\w+)"(?: format="[^"]*")?\s*>', open(f).read()))
    names |= set(re.findall(r'<attr (?:format="[^"]*" name="(\w+)"|name="(\w+)" format="[^"]*")', open(f).read()) and [a or b for a, b in re.findall(r'<attr (?:format="[^"]*" name="(\w+)"|name="(\w+)" format="[^"]*")', open(f).read())])
def ref(m):
    return '<attr name="%s"/>' % m.group(1) if m.group(1) in names else m.group(0)
own = re.sub(r'<attr name="(\w+)"[^>/]*?(?:/>|>(?:(?!</attr>).)*?</attr>)', ref, own, flags=re.S)
parts = re.split(r'(<declare-styleable.*?</declare-styleable>)', own, flags=re.S)
own = "".join(p if p.startswith("<declare-styleable") else re.sub(r'<attr name="(\w+)"/>', lambda m: "" if m.group(1) in names else m.group(0), p) for p in parts)
open(sys.argv[1], "w").write(own)
PY
for d in $t/aar/*/; do
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pkgs="$pkgs:$p"; fi
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages ${pkgs#:} -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obdera.oruxmaps\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
# each test JVM (surefire fork) gets its own hosts file, so its stand-in servers get their own loopback address
for n in 1 2 3; do cp src/test/resources/hosts $t/test-classes/hosts$n; done
