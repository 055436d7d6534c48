#!/bin/sh
# Build step run by Maven (generate-sources): turns the AIDL files into Java with Debian's aidl,
# and packs src/main/res with the manifest into target/resources.ap_ with Debian's aapt, which
# Robolectric loads through target/test-config/com/android/tools/test_config.properties.
# The committed R.java files stay as they are: aapt's R goes to target/r, unused; res/values/public.xml pins its ids.
set -e
cd "$(dirname "$0")"
base=$(pwd)
out=$base/target
mkdir -p "$out/generated-sources/aidl" "$out/r" "$out/test-config/com/android/tools"
# The framework's parcelables that the AIDL files name
printf 'parcelable android.content.Intent;\nparcelable android.os.Bundle;\n' > "$out/framework.aidl"
for f in $(find src/main/aidl stubs -name '*.aidl' | sort); do
	aidl --lang=java -p"$out/framework.aidl" -Isrc/main/aidl -Istubs -o"$out/generated-sources/aidl" "$f"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
	-I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -m -J "$out/r"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
PROPS
