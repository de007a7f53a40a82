#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after dependency:copy-dependencies put the AARs in
# target/aar/{main,test}. Maven puts no AAR on a class path, and there is no Android Gradle plugin, so:
#  1. each AAR's classes.jar (+ libs/*.jar) is unpacked into target/classes (main) or
#     target/test-classes (test only);
#  2. aapt (v1) makes R for the app and, with --extra-packages, for each library package, plus
#     target/app.ap_, the binary resources Robolectric reads (test_config.properties);
#  3. the R classes are compiled into target/classes;
#  4. target/src-main links every source under src/main/java but those in build/excluded-sources.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar/x
mkdir -p "$T/classes" "$T/test-classes"
stamp=$T/aar/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar/test" -newer "$stamp" -name '*.aar' | head -1)" ] \
    || [ src/main/AndroidManifest.xml -nt "$stamp" ] || [ -n "$(find src/main/res -newer "$stamp" | head -1)" ]; then
  rm -rf "$X" "$T/generated-sources/r"
  mkdir -p "$X" "$T/generated-sources/r"
  res_args=(); pkgs=()
  for f in "$T"/aar/test/*.aar; do
    n=$(basename "$f" .aar); d="$X/$n"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    if [ -e "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 and Debian's API 29 framework-res.apk: rewrite aapt2-only shorthand
      # (<id name="x"/>), drop attributes and qualifiers newer than API 29 (android:lStar, values-v31+).
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      find "$d/res" -name '*.xml' -exec sed -i -E -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
      find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  done
  rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
  find "$T/classes" "$T/test-classes" -name module-info.class -delete
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  # Debian's framework-res.apk is API 29: it has no names for the newer foreground service types
  mkdir -p "$T/aapt"
  sed -E -e 's/\|(microphone|camera)//g' -e 's/"remoteMessaging"/"dataSync"/' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$T/aapt/AndroidManifest.xml" -S src/main/res -A src/main/assets "${res_args[@]}" \
    -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
  find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
  javac -nowarn -d "$T/classes" @"$T/r-sources.txt"
  cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
  touch "$stamp"
fi
# the sources that are built: all but the listed ones
rm -rf "$T/src-main"
(cd src/main/java && find . -name '*.kt' | sed 's#^\./##' | sort) > "$T/all-sources.txt"
sed -e 's/[[:space:]]*#.*//' -e '/^$/d' build/excluded-sources.txt | sed 's#^src/main/java/##' | sort -u > "$T/excluded.txt"
comm -23 "$T/all-sources.txt" "$T/excluded.txt" | while read -r f; do
  mkdir -p "$T/src-main/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$T/src-main/$f"
done
echo "prep-android: $(comm -23 "$T/all-sources.txt" "$T/excluded.txt" | wc -l) of $(wc -l < "$T/all-sources.txt") sources built"
