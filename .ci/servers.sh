#!/usr/bin/env bash
# Starts, on loopback, the servers the tests and the README's jobs use:
# Xvnc :5 on 5905 (VNC password secret1), Xvnc :6 on 5906 (no password), sshd on 2222 and the
# SSH-1 stand-in on 2201 (user tunnel / tunnelpw), xrdp on 3390 in front of its own Xvnc :7 on
# 5907 (password secret1), so that RDP and VNC sessions don't take one desktop from each other.
# Scratch files go to $HOSTS_DIR.
set -u
H=${HOSTS_DIR:-/tmp/hosts}
mkdir -p "$H"
if ! pgrep -f "Xvnc :5 " >/dev/null; then
  printf 'secret1\nsecret1\nn\n' | vncpasswd "$H/vncpass" >/dev/null 2>&1
  Xvnc :5 -geometry 800x600 -depth 24 -rfbport 5905 -rfbauth "$H/vncpass" -SecurityTypes VncAuth >"$H/xvnc5.log" 2>&1 &
  Xvnc :7 -geometry 800x600 -depth 24 -rfbport 5907 -rfbauth "$H/vncpass" -SecurityTypes VncAuth >"$H/xvnc7.log" 2>&1 &
  Xvnc :6 -geometry 640x480 -depth 24 -rfbport 5906 -SecurityTypes None >"$H/xvnc6.log" 2>&1 &
  sleep 2
  DISPLAY=:5 xsetroot -solid steelblue; DISPLAY=:6 xsetroot -solid darkgreen
  DISPLAY=:5 xterm -geometry 60x10+50+50 >/dev/null 2>&1 &
  DISPLAY=:6 xterm -geometry 60x10+50+50 >/dev/null 2>&1 &
  DISPLAY=:7 xsetroot -solid steelblue; DISPLAY=:7 xterm -geometry 60x10+50+50 >/dev/null 2>&1 &
fi
if ! pgrep -f "sshd -f $H/sshd_config" >/dev/null; then
  [ -f "$H/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N '' -f "$H/ssh_host_rsa_key"
  [ -f "$H/ssh_host_dsa_key" ] || ssh-keygen -q -t dsa -N '' -f "$H/ssh_host_dsa_key"
  mkdir -p /run/sshd
  id tunnel >/dev/null 2>&1 || useradd -m tunnel
  echo 'tunnel:tunnelpw' | chpasswd
  cat > "$H/sshd_config" <<CONF
Port 2222
ListenAddress 127.0.0.1
HostKey $H/ssh_host_rsa_key
HostKey $H/ssh_host_dsa_key
KexAlgorithms diffie-hellman-group1-sha1
HostKeyAlgorithms ssh-rsa,ssh-dss
Ciphers aes128-cbc,3des-cbc
MACs hmac-sha1
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
AllowTcpForwarding yes
PidFile $H/sshd.pid
CONF
  /usr/sbin/sshd -f "$H/sshd_config" -E "$H/sshd.log"
fi
if ! pgrep -f "Ssh1Server.java 2201" >/dev/null; then
  java "$(dirname "$0")/../stubs/Ssh1Server.java" 2201 tunnel tunnelpw "$H/ssh1_host_key" >"$H/ssh1.log" 2>&1 &
fi
if ! pgrep -f "xrdp -n -p 3390" >/dev/null; then
  cat > "$H/xrdp.ini" <<CONF
[Globals]
ini_version=1
fork=false
port=3390
security_layer=rdp
crypt_level=high
autorun=vnc
allow_channels=false
bitmap_cache=true
bitmap_compression=true
bulk_compression=false
max_bpp=8
new_cursors=false
use_fastpath=both
[Logging]
LogFile=$H/xrdp.log
LogLevel=DEBUG
EnableSyslog=false
[Channels]
[vnc]
name=vnc
lib=libvnc.so
ip=127.0.0.1
port=5907
username=na
password=ask
CONF
  xrdp -n -p 3390 -c "$H/xrdp.ini" >"$H/xrdp.out" 2>&1 &
fi
sleep 1
