#!/bin/bash
# Build helper, run by Maven before compiling: puts the classes of every AAR dependency on the
# class path (target/classes), then has aapt build R for the app and each library package and the
# resource APK that Robolectric reads through test_config.properties.
set -e
t=target a=target/aars
mkdir -p $t/classes/com/android/tools $t/r $t/assets
res=() pkgs=()
# androidx sorts before com.android.support, and unzip -n keeps the first copy of a class.
for f in $a/*.aar; do
    d=${f%.aar}
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -e "$j" ] || unzip -qn "$j" -d $t/classes; done
    [ ! -d "$d/assets" ] || cp -r "$d/assets/." $t/assets/
    [ ! -s "$d/R.txt" ] || pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    # The support library's attributes collide with androidx's in aapt: its R comes from androidx's.
    [[ $f == $a/com.android.support.* || ! -d "$d/res" ]] || res+=(-S "$d/res")
done
cp -r src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.lanritix.superheronew
END
