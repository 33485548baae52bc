#!/bin/bash
set -e; cd "$(dirname "$0")"; T=target/aar; rm -rf $T target/r; mkdir -p $T target/r target/test-classes/com/android/tools
S=; P=
for j in ${1//:/ }; do a=${j%.jar}.aar; [ -f "$a" ] || continue
  d=$T/$(basename ${j%.jar}); unzip -qo "$a" 'res/*' R.txt AndroidManifest.xml -d $d 2>/dev/null || true
  [ -s $d/R.txt ] || continue
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -d $d/res ] && S+=" -S $d/res"
done
sed -i -e '/android:lStar/d' -e 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g' $T/*/res/values*/*.xml 2>/dev/null || true
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J target/r -F target/app.ap_
rm target/r/com/beldania/moodmusic/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $PWD/target/app.ap_ \
  >target/test-classes/com/android/tools/test_config.properties
