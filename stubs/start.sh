#!/usr/bin/env bash
# The start: runs the local stand-ins for Supabase, EmailJS and the GLM API on 127.0.0.1, launches
# MainActivity under Robolectric with the app's settings pointed at them (AppLauncher prints the
# texts on screen and saves target/app.png), then stops the stand-ins.
set -u
cd "$(dirname "$0")/.."
SUPABASE_PORT=${SUPABASE_PORT:-54321} EMAILJS_PORT=${EMAILJS_PORT:-54322} GLM_PORT=${GLM_PORT:-54323}
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
node stubs/supabase.js "$SUPABASE_PORT" stubs/seed.json & pids+=($!)
node stubs/emailjs.js "$EMAILJS_PORT" & pids+=($!)
node stubs/glm.js "$GLM_PORT" & pids+=($!)
sleep 1
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsupabase.url="http://127.0.0.1:$SUPABASE_PORT" \
  -Demailjs.url="http://127.0.0.1:$EMAILJS_PORT/api/v1.0/email/send" \
  -Dai.url="http://127.0.0.1:$GLM_PORT/api/paas/v4/chat/completions" "$@"
