#!/system/bin/sh
# Stand-in for the closed script engine's shell command proxy (cmd_proxy.sh).
# The shell server it served is the Java stand-in under stubs/app; this only runs what it is given.
exec "$@"
