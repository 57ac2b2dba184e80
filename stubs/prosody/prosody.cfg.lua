-- Configuration of the real prosody XMPP server (Debian's package) for the SDK's tests and example:
-- one virtual host on this machine, accounts created by in-band registration, and the plain
-- password login that Smack 3.2.1 can do. Started by .ci/run (see README).
run_as_root = true
local dir = os.getenv("PROSODY_DATA") or "/tmp/ccs-prosody"
data_path = dir
pidfile = dir .. "/prosody.pid"
certificates = dir
log = { info = dir .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "lastactivity", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 100000

VirtualHost "localhost"
