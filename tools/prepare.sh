#!/bin/bash
# Installs aapt and the framework resources, and puts the classes.jar of each AAR the build
# needs into the local Maven repository under the group local.aar.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
work=target/aar
mkdir -p $work
for coord in com.tencent.mm.opensdk:wechat-sdk-android:6.8.0\
             com.android.support:support-compat:28.0.0 androidx.test:monitor:1.8.0; do
    IFS=: read -r group artifact version <<< "$coord"
    [ -f ~/.m2/repository/local/aar/$artifact/$version/$artifact-$version.jar ] && continue
    mvn -B -q dependency:copy -Dartifact=$coord:aar -DoutputDirectory=$work -Dmdep.stripVersion=true
    unzip -o -q $work/$artifact.aar classes.jar -d $work/$artifact
    mvn -B -q install:install-file -Dfile=$work/$artifact/classes.jar -DgroupId=local.aar \
        -DartifactId=$artifact -Dversion=$version -Dpackaging=jar
done
