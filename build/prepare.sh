#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# compiles the viewpagerindicator classes the app uses from its apklib, and has Debian's aapt make
# R (the app's and each library's) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
ANDROID_ALL=$2
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/generated-sources/vpi
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/vpi/com/viewpagerindicator
RES=()
PACKAGES=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    case $name in
        monitor-*|espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
for apklib in $T/aar/*.apklib; do
    dir=$T/aar-x/viewpagerindicator
    unzip -qo "$apklib" -d "$dir"
    for class in PageIndicator CirclePageIndicator UnderlinePageIndicator; do
        cp "$dir/src/com/viewpagerindicator/$class.java" $T/generated-sources/vpi/com/viewpagerindicator/
    done
    RES+=(-S "$dir/res")
    PACKAGES+=(com.viewpagerindicator)
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
# The committed Manifest.java is the only class of that name.
rm $T/generated-sources/r/com/zenvemex/iyc/Manifest.java
# Compile only: android-all holds the hidden Context.getUser(), which the SDK's android.jar lacks
# and which ApplicationController's static getUser() would clash with. Copies of the classes with
# that method renamed are put before them for javac; process-classes removes them again.
mkdir -p $T/classes/android/content
for class in Context ContextWrapper; do
    unzip -p "$ANDROID_ALL" android/content/$class.class \
        | perl -0777 -pe 's/\x00\x07getUser/\x00\x07getUsr_/g' > $T/classes/android/content/$class.class
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenvemex.iyc
PROPS
