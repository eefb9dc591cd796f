#!/usr/bin/env bash
# Installs the Eclipse 4.26 host on a Debian 12 machine; safe to run again.
#  1. Debian packages: the Eclipse bundles (/usr/lib/eclipse/plugins), their libraries
#     (/usr/share/java), Xvfb and ImageMagick (screenshots).
#  2. The bundles Debian lacks, from Maven Central (host/pom.xml) into target/host/bundles.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

packages=(
  libeclipse-ui-ide-application-java libeclipse-jdt-ui-java libeclipse-ui-forms-java
  libeclipse-ui-console-java libeclipse-help-java libequinox-launcher-java
  libeclipse-jface-databinding-java libeclipse-ui-navigator-resources-java
  libeclipse-emf-ecore-change-java libbatik-java libatinject-jsr330-api-java
  libgeronimo-annotation-1.3-spec-java libicu4j-java libxml-commons-external-java
  libcommons-jxpath-java libjna-java xvfb imagemagick
)

missing=()
for p in "${packages[@]}"; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
done
command -v mvn >/dev/null || missing+=(maven)
if [ ${#missing[@]} -gt 0 ]; then
  sudo=""; [ "$(id -u)" -eq 0 ] || sudo=sudo
  $sudo apt-get update
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y --no-install-recommends "${missing[@]}"
fi

case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=aarch64 ;;
  *) echo "install.sh: no SWT for $(uname -m)" >&2; exit 1 ;;
esac
mvn -B -q -f "$here/pom.xml" validate -Dswt.arch="$arch"
echo "host installed: /usr/lib/eclipse/plugins + $(ls "$here/../target/host/bundles" | wc -l) bundles in target/host/bundles"
