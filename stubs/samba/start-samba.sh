#!/usr/bin/env bash
# Stand-in for the user's home network and its NAS (recording destination): Debian's samba on
# loopback only, with the share "recordings" and the user veldedor (password veldedor). The home
# network is the private address 192.168.213.2 added to loopback (the TV's and the NAS's), with
# WS-Discovery multicast (239.255.255.250) routed over loopback, where wsd-responder.py answers
# probes for a computer from that address; nothing leaves the machine. Installs samba when it is
# missing and starts smbd and the responder when they are not running; run as root by .ci/run, the
# start and the SMB and backup tests.
set -euo pipefail
dir=/tmp/veldedor-smb
home=192.168.213.2
ip -4 addr show dev lo | grep -q " $home/" || ip addr add "$home/32" dev lo
ip link set lo multicast on
ip route replace 239.255.255.250/32 dev lo
if ! command -v smbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
mkdir -p "$dir/recordings/shows" "$dir/state" "$dir/private" "$dir/lock" "$dir/cache" "$dir/pid"
chmod 777 "$dir/recordings" "$dir/recordings/shows"
cat > "$dir/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  interfaces = 127.0.0.1 $home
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
if ! (exec 3<>"/dev/tcp/$home/445") 2>/dev/null; then
  pkill -f "smbd .*$dir/smb.conf" && sleep 1 || true
  smbd -D -s "$dir/smb.conf"
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/$home/445") 2>/dev/null && break; sleep 0.2; done
fi
if ! pgrep -f "wsd-responder.py $home" >/dev/null; then
  setsid python3 "$(dirname "$0")/wsd-responder.py" "$home" </dev/null >"$dir/wsd.log" 2>&1 &
fi
