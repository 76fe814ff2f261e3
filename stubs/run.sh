#!/bin/bash
# Starts the stand-ins of stubs/ on loopback, serving the stand-in application bundle and a .gz
# file, then the login launcher pointed at them. Builds the project first if it is not built.
# STUB_PORT sets the port (default 8765); STUB_ACCOUNT an account that the sign-in pages take
# without asking.
set -e
cd "$(dirname "$0")/.."
[ -f zoo/target/login-zoo.jar ] && [ -f stubs/app/target/login-stubs-app.jar ] || mvn -B -q -DskipTests install
port=${STUB_PORT:-8765}
base=http://127.0.0.1:$port
served=$(mktemp -d)
cp stubs/app/target/login-stubs-app.jar "$served/"
echo "Data that provisioning unpacks into the vb6 folder." | gzip > "$served/readme.txt.gz"
java ${STUB_ACCOUNT:+-Dstub.account=$STUB_ACCOUNT} -cp "stubs/target/login-stubs.jar:stubs/target/lib/*" \
  com.welvelor.login.stubs.StandIns "$port" "$served" &
stubs=$!
trap 'kill $stubs; rm -rf "$served"' EXIT
until (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
java -Dcandata.validation.url=$base/login/userInfo \
  -Dcandata.provision.url="$base/rx/{1}provision" \
  -Dcandata.auth.url="$base/realms/{0}/auth" \
  -Dcandata.token.url="$base/realms/{0}/token" \
  -Dcandata.support.auth.url=$base/support/auth \
  -Dcandata.support.token.url=$base/support/token \
  -Dcandata.sts.url=$base/sts/token \
  -Dcandata.iam.url="$base/iam/{0}:generateIdToken" \
  "$@" -jar zoo/target/login-zoo.jar
