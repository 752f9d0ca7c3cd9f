#!/usr/bin/env bash
# Unpacks the AARs' classes and compiles all resources with aapt, writing R for the app and every library.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/res-fixed
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for a in $t/aar/$scope/*.aar; do
    [ $scope = test ] && [ -f $t/aar/main/$(basename $a) ] && continue
    d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $dest
  done
done
args=(); pk=()
for d in $t/aar/main/*/ $t/aar/test/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename $d); f=$t/res-fixed/$n; rm -rf $f; cp -r $d/res $f
  grep -rl 'android:lStar' $f | xargs -r sed -i '/android:lStar/d' || true
  grep -rl '<id ' $f | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
  args+=(-S $f); pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
own=(); [ -d src/main/res ] && own=(-S src/main/res)
[ -d src/main/assets ] && own+=(-A src/main/assets)
# The framework aapt links against is API 29's: it lacks these attributes, so aapt gets the manifest without them.
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m -M $t/AndroidManifest.xml "${own[@]}" "${args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pk[*]}")"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valsalia.android
P
