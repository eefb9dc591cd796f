#!/usr/bin/env bash
# Starts Eclipse 4.26 with the built sytaVik bundle, target/classes, loaded unpacked.
#   host/start.sh [--bundle PATH]... [WORKSPACE]
#     WORKSPACE      the workspace folder (default: target/workspace)
#     --bundle PATH  one more bundle, a jar or an unpacked folder (e.g. target/host-test)
#   env: HOST_CONFIG  the configuration folder (default: target/host/config); config.ini is rewritten
#        JAVA_OPTS    options for the JVM
# Without DISPLAY it runs under an Xvfb of its own. Needs host/install.sh and `mvn package` first.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
plugins=/usr/lib/eclipse/plugins

extra=()
while [ $# -gt 0 ]; do
  case "$1" in
    --bundle) extra+=("$(realpath "$2")"); shift 2 ;;
    -h|--help) sed -n '2,8p' "$0"; exit 0 ;;
    *) break ;;
  esac
done
workspace=$(realpath -m "${1:-$root/target/workspace}")
config=$(realpath -m "${HOST_CONFIG:-$root/target/host/config}")
[ -f "$root/target/classes/META-INF/MANIFEST.MF" ] || { echo "start.sh: build first (mvn package)" >&2; exit 1; }
[ -d "$plugins" ] && [ -d "$root/target/host/bundles" ] || { echo "start.sh: run host/install.sh first" >&2; exit 1; }

# one osgi.bundles entry: a folder gets a trailing /, a few bundles a start marker
entry() {
  local marker=""
  case "$(basename "$1")" in
    org.eclipse.equinox.common_*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) marker=@2:start ;;
    org.eclipse.core.runtime_*) marker=@start ;;
  esac
  if [ -d "$1" ]; then echo "reference\\:file\\:${1%/}/$marker"; else echo "reference\\:file\\:$1$marker"; fi
}

bundles=()
for jar in "$plugins"/*.jar; do
  case "$(basename "$jar")" in org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;; esac
  bundles+=("$jar")
done
for jar in batik-css batik-util batik-gui-util batik-i18n batik-constants xmlgraphics-commons xml-apis-ext \
           atinject-jsr330-api geronimo-annotation-1.3-spec icu4j commons-jxpath jna jna-platform; do
  bundles+=("/usr/share/java/$jar.jar")
done
bundles+=("$root"/target/host/bundles/*.jar "$root/target/classes" ${extra[@]+"${extra[@]}"})

mkdir -p "$config" "$workspace"
{
  printf 'osgi.bundles='
  for b in "${bundles[@]}"; do entry "$b"; done | paste -sd, -
  echo 'osgi.bundles.defaultStartLevel=4'
  echo 'eclipse.application=org.eclipse.ui.ide.workbench'
  echo "osgi.framework=file\\:$(ls "$plugins"/org.eclipse.osgi_*.jar)"
} > "$config/config.ini"

if [ -z "${DISPLAY:-}" ]; then
  xvfb_display=$(mktemp)
  Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3>"$xvfb_display" 2>/dev/null &
  xvfb_pid=$!
  trap 'kill "$xvfb_pid" 2>/dev/null; rm -f "$xvfb_display"' EXIT
  for _ in $(seq 100); do [ -s "$xvfb_display" ] && break; sleep 0.1; done
  export DISPLAY=":$(head -n1 "$xvfb_display")"
  echo "start.sh: Xvfb on DISPLAY=$DISPLAY"
fi
export NO_AT_BRIDGE=1   # no accessibility bus here: spares GTK's warning

# shellcheck disable=SC2086
"${JAVA_HOME:+$JAVA_HOME/bin/}java" ${JAVA_OPTS:-} -jar "$(ls "$plugins"/org.eclipse.equinox.launcher_*.jar)" \
  -configuration "$config" -data "$workspace" -consoleLog -clean
