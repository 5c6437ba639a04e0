"""Usage: verifyLogIntegrity.py LOG

Run before a rotation: checks the rotated copies of LOG against the
checksums that generateLogFileChecksum.py wrote into LOG.sha256, prints
each copy that differs, is missing or is not recorded, and exits 1 on
any mismatch; 0 when all match or there is no checksum file yet."""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from generateLogFileChecksum import rotated_copies, sha256


def main(log):
    if not os.path.exists(log + ".sha256"):
        return 0
    recorded = {}
    with open(log + ".sha256") as stream:
        for line in stream:
            digest, path = line.rstrip("\n").split("  ", 1)
            recorded[path] = digest
    found = dict((path, sha256(path)) for path in rotated_copies(log))
    bad = 0
    for path in sorted(set(recorded) | set(found)):
        if path not in found:
            print("missing: " + path)
        elif path not in recorded:
            print("not recorded: " + path)
        elif found[path] != recorded[path]:
            print("changed: " + path)
        else:
            continue
        bad = 1
    return bad


if __name__ == "__main__":
    sys.exit(main(sys.argv[1]))
