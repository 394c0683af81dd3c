#!/usr/bin/env python3
# Nombre d'adresses d'un sous-réseau qui répondent au ping.
# check_nds_subnet.py -n 192.168.1.0/28 [-w min_warning] [-c min_critical]
import argparse, ipaddress, subprocess, sys
from concurrent.futures import ThreadPoolExecutor

parser = argparse.ArgumentParser()
parser.add_argument("-n", "--network", required=True)
parser.add_argument("-w", "--warning", type=int, default=1)
parser.add_argument("-c", "--critical", type=int, default=0)
args = parser.parse_args()
try:
    hosts = [str(h) for h in ipaddress.ip_network(args.network, strict=False).hosts()]
except ValueError as e:
    print("UNKNOWN - %s" % e)
    sys.exit(3)

def alive(address):
    return subprocess.call(["ping", "-c", "1", "-W", "1", address], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL) == 0

try:
    with ThreadPoolExecutor(32) as pool:
        up = [h for h, ok in zip(hosts, pool.map(alive, hosts)) if ok]
except OSError as e:
    print("UNKNOWN - %s" % e)
    sys.exit(3)
count = len(up)
state, code = "OK", 0
if count <= args.critical:
    state, code = "CRITICAL", 2
elif count <= args.warning:
    state, code = "WARNING", 1
print("%s - %d/%d hosts up in %s : %s|up=%d;;;0;%d" % (state, count, len(hosts), args.network, " ".join(up), count, len(hosts)))
sys.exit(code)
