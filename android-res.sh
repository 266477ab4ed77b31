#!/bin/bash
# Unpacks the AAR dependencies for the JVM build: their classes go to target/classes, their
# resources are merged with src/main/res by Debian's aapt into target/resources.ap_ and R classes.
set -e
T=${1:-target}
rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r $T/classes
S=(); P=()
for f in $T/aar/*.aar; do
  a=$(basename $f .aar)
  unzip -q -o -p $f classes.jar > $T/aar-res/$a.jar && (cd $T/classes && unzip -q -o ../aar-res/$a.jar -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 2>/dev/null)
  if unzip -l $f 'res/*' >/dev/null 2>&1; then
    unzip -q -o $f 'res/*' -d $T/aar-res/$a; S+=(-S $T/aar-res/$a/res)
  fi
  if [ -n "$(unzip -p $f R.txt 2>/dev/null)" ]; then
    P+=($(unzip -p $f AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2))
  fi
done
# the R packages that the SDK's own code imports, all from src/main/res
P+=(com.galvivo.service com.galvivo.ui com.galvivo.promotion com.galvivo.authv4.devicemanagement com.galvivo.iapv4.repayment com.galvivo.analytics.consentmode)
# aapt predates a few newer resource forms used by the libraries
find $T/aar-res -name '*.xml' -path '*values*' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="dimension" name="android:(translation[XYZ])"/>#<attr name="android:\1"/>#' \
  -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
