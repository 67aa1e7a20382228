#!/bin/bash
# Abre los AAR que copió maven-dependency-plugin (target/aar/main y target/aar/test), compila los
# recursos con el aapt de Debian y deja las clases de las bibliotecas en target/classes y
# target/test-classes. Se corre desde target/: recursos.sh <basedir> <framework-res.apk>
set -e
base=$1; framework=$2
for d in aar/main/*/ aar/test/*/; do (cd "$d" && jar xf *.aar); done

# aapt v1 no acepta <id name="x"/> ni android:lStar (API 31)
sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
       -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' \
       aar/main/*/res/values/values.xml
S=(); P=
for d in aar/main/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${S[@]}" --extra-packages "${P#:}" \
  -A "$base/src/main/assets" -J generated-sources/r -F toledo.ap_
rm generated-sources/r/com/daldalia/toledo/R.java

for t in main test; do
  c=classes; [ $t = test ] && c=test-classes
  mkdir -p $c
  for j in aar/$t/*/classes.jar aar/$t/*/libs/*.jar; do
    [ -f "$j" ] && (cd $c && jar xf "../$j")
  done
done
true
