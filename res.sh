#!/bin/bash
# Unpacks the AARs, puts their classes on the class path and links all resources with aapt.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r
res=(); pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes -x 'META-INF/*'
  # Debian's aapt wants <item type="id"> where newer AARs write <id>.
  [ -d $d/res ] && { sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' $d/res/values*/*.xml 2>/dev/null || true; res+=(-S $d/res); }
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && [ -d $d/res ] && pk+=($p)
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra:com.dratazo.app:com.dratazo.resources:com.dratazo.viewer.resources:com.karumi.dexter:com.appsflyer"
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
P
