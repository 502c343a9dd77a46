#!/usr/bin/env python3
"""Stand-in for a payment terminal on a serial line (a device).

It opens a pseudo-terminal in raw mode, prints the path of its device end, and answers each
"ATI\\r" with "\\r\\n<name>\\r\\n\\r\\nOK\\r\\n" for the name that it is given, until it is ended.

Usage: serial_terminal.py NAME
"""
import os
import pty
import sys
import tty


def main():
    name = sys.argv[1].encode()
    master, slave = pty.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    received = b""
    while True:
        try:
            data = os.read(master, 64)
        except OSError:
            return
        if not data:
            return
        received += data
        while b"ATI\r" in received:
            received = received.split(b"ATI\r", 1)[1]
            os.write(master, b"\r\n" + name + b"\r\n\r\nOK\r\n")


if __name__ == "__main__":
    main()
