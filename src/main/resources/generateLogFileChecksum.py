"""Usage: generateLogFileChecksum.py LOG

Run after a rotation: writes the SHA-256 of each rotated copy of LOG
(LOG.1, LOG.2, ...) into LOG.sha256, beside LOG."""
import glob
import hashlib
import re
import sys


def rotated_copies(log):
    """The rotated copies of log, by name."""
    pattern = re.compile(re.escape(log) + r"\.\d+$")
    return sorted(p for p in glob.glob(glob.escape(log) + ".*") if pattern.match(p))


def sha256(path):
    digest = hashlib.sha256()
    with open(path, "rb") as stream:
        for block in iter(lambda: stream.read(65536), b""):
            digest.update(block)
    return digest.hexdigest()


def main(log):
    with open(log + ".sha256", "w") as out:
        for path in rotated_copies(log):
            out.write("%s  %s\n" % (sha256(path), path))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1]))
