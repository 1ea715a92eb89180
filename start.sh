#!/bin/bash
# Starts the SPC5 flash tool as built by the README's build command (bundle/target/rcp).
RCP=$(cd "$(dirname "$0")" && pwd)/bundle/target/rcp
cd "$RCP" || exit 1
exec java -jar plugins/org.eclipse.equinox.launcher-*.jar -framework "$(cd plugins && ls org.eclipse.osgi-*.jar)" \
  -configuration "$RCP/configuration" -data "$RCP/workspace" -clearPersistedState -consoleLog "$@"
