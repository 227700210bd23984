#!/usr/bin/env bash
# Makes sure Debian's aapt, the framework resources it links against, and glslangValidator
# (the shader check in the tests) are present. Called from the Maven build and from .ci/run.
set -euo pipefail
FRAMEWORK_APK=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK_APK" ] && command -v glslangValidator >/dev/null 2>&1; then
  exit 0
fi
if [ "$(id -u)" != 0 ]; then
  echo "aapt, $FRAMEWORK_APK or glslangValidator missing; run as root: apt-get update && apt-get install -y aapt android-framework-res glslang-tools" >&2
  exit 1
fi
echo "Installing aapt, android-framework-res and glslang-tools (Debian packages)..." >&2
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq >/dev/null
apt-get install -y -qq aapt android-framework-res glslang-tools >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK_APK" ] && command -v glslangValidator >/dev/null
