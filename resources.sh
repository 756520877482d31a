#!/usr/bin/env bash
# Run by Maven at generate-sources with Capacitor's src/main (pom.xml's ${capacitor}) as $1,
# after target/aar holds the AARs and jars that pom.xml lists.
# Unpacks their classes into target/classes (androidx.test's monitor into target/test-classes),
# then has Debian's aapt link the app's, Capacitor's and the AARs' resources with Capacitor's
# assets into target/res.apk (for Robolectric) and write R for Capacitor and each AAR's package.
# The app keeps its checked-in R.java; res/values/public.xml pins its ids.
set -euo pipefail
cd target
cap=../$1
if [ -f res.apk ] && [ -z "$(find ../src/main/res ../src/main/AndroidManifest.xml aar -newer res.apk | head -1)" ]; then
  exit 0
fi
rm -rf lib generated-sources/r && mkdir -p lib classes test-classes generated-sources/r
# unzip's cautions on exclusions that a jar does not hold are dropped; its exit code still counts.
classes() { unzip -qqo "$1" -d "$2" -x 'META-INF/*' '*module-info.class' 2>/dev/null; }
res=() packages=()
for file in aar/*.jar aar/*.aar; do
  name=$(basename "${file%.*}")
  into=classes
  [[ $name == monitor-* ]] && into=test-classes
  if [[ $file == *.jar ]]; then
    classes "$file" "$into"
    continue
  fi
  unzip -qqo "$file" -d "lib/$name"
  for jar in "lib/$name"/classes.jar "lib/$name"/libs/*.jar; do
    [ -f "$jar" ] && classes "$jar" "$into"
  done
  if [ -d "lib/$name/res" ] && [ $into = classes ]; then
    res+=(-S "lib/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "lib/$name/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, above framework-res's API 29).
find lib -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
# specialUse (API 34) is unknown to framework-res: aapt gets the manifest without the type.
sed 's/ android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" -J generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" -F res.apk
# androidx.core reads android:lStar's index, dropped above: it gets lStar's.
sed -i 's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\)\([0-9]*\);/&\n    public static final int ColorStateListItem_android_lStar = \3;/' \
  generated-sources/r/androidx/core/R.java
