#!/usr/bin/env bash
# Stand-in for the user's SMB share (recording destination): Debian's samba on loopback only,
# with the share "recordings" and the user veldedor (password veldedor). Installs samba when it is
# missing and starts smbd when it is not running; run as root by .ci/run and by the SMB tests.
set -euo pipefail
dir=/tmp/veldedor-smb
if ! command -v smbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
mkdir -p "$dir/recordings/shows" "$dir/state" "$dir/private" "$dir/lock" "$dir/cache" "$dir/pid"
chmod 777 "$dir/recordings" "$dir/recordings/shows"
cat > "$dir/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = SMB2_02
  passdb backend = tdbsam:$dir/private/passdb.tdb
  state directory = $dir/state
  cache directory = $dir/cache
  lock directory = $dir/lock
  pid directory = $dir/pid
  private dir = $dir/private
  log file = $dir/log.%m
[recordings]
  path = $dir/recordings
  read only = no
  valid users = veldedor
CONF
id veldedor >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin veldedor
printf 'veldedor\nveldedor\n' | smbpasswd -c "$dir/smb.conf" -s -a veldedor >/dev/null
if ! pgrep -f "smbd .*$dir/smb.conf" >/dev/null; then
  smbd -D -s "$dir/smb.conf"
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.2; done
fi
