#!/bin/sh
# Run by Maven with the AARs: puts their classes on the class path, makes R and Robolectric's apk.
set -e
T=target; A=$T/aar; rm -rf $A $T/r; mkdir -p $A $T/r $T/classes $T/test-classes/com/android/tools
S=""; P=io.openim.android.ouicore
for f in "$@"; do
  d=$A/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then
    grep -rl '<id ' $d/res | xargs -r sed -i 's/<id /<item type="id" /g'
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages $P \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.apk
javac -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.telrotro.app\n' \
  $PWD/$T/app.apk $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
