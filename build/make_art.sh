#!/usr/bin/env bash
# Makes the placeholder icons (one solid shape each, its word cut out so that it still reads
# under a colour filter) and the three silent tracks. Run by hand; the results are committed.
set -euo pipefail
cd "$(dirname "$0")/.."
out=src/main/res/drawable-xxhdpi
mkdir -p "$out"
icon() { # name colour shape word
  convert -size 72x72 xc:none -fill "$2" -draw "$3" \
    \( -size 72x72 xc:none -fill black -font DejaVu-Sans-Bold -pointsize 15 -gravity center \
       -annotate +0+0 "$4" \) -compose DstOut -composite "$out/$1.png"
}
icon ic_share_black_24dp '#1E88E5' 'circle 36,36 36,2' 'Share'
icon ic_repeat_black_24dp '#43A047' 'roundrectangle 2,10 70,62 12,12' 'Rpt'
icon ic_repeat_one_black_24dp '#FB8C00' 'roundrectangle 2,10 70,62 12,12' 'Rpt 1'
icon ic_shuffle_black_24dp '#8E24AA' 'polygon 36,0 72,36 36,72 0,36' 'Shuf'
python3 - <<'PY'
import struct
folder = "src/main/assets/Audio581098/playlist_1020403_833090_581098"
for n, seconds in ((1, 3), (2, 4), (3, 5)):
    rate = 8000
    data = b"\x00\x00" * rate * seconds  # 16-bit mono silence
    header = b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(data))
    open(f"{folder}/track_{n}.wav", "wb").write(header + data)
PY
