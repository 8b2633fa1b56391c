#!/usr/bin/env python3
"""Замена серверов отчётов (/report.php) и статистики (/stat2.php) MF3 Reader на этой машине.

python3 stubs/server.py PORT DIR: отчёты ложатся файлами в DIR/reports, последние счётчики
каждого устройства в DIR/stats/<device>.json; город по адресу клиента берётся из stubs/cities.tsv.
PORT 0 — любой свободный; занятый порт печатается первой строкой.
"""
import json, os, re, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "cities.tsv"), encoding="utf-8") as f:
    CITIES = dict(l.rstrip("\n").split("\t", 1) for l in f if "\t" in l)


class Stub(BaseHTTPRequestHandler):
    def answer(self, o, code=200):
        b = json.dumps(o, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def keep(self, folder, name, o):
        d = os.path.join(DIR, folder)
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, name + ".tmp"), "w", encoding="utf-8") as f:
            json.dump(o, f, ensure_ascii=False)
        os.replace(os.path.join(d, name + ".tmp"), os.path.join(d, name + ".json"))

    def city(self):
        return CITIES.get(self.client_address[0])

    def do_POST(self):
        try:
            o = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            o = None
        if not isinstance(o, dict):
            return self.answer({"ok": False})
        if self.path == "/report.php":
            self.keep("reports", str(time.time_ns()), o)
            return self.answer({"ok": True})
        if self.path == "/stat2.php":
            self.keep("stats", re.sub(r"[^\w-]", "_", str(o.get("device", ""))), o)
            return self.answer({"ok": True, "city": self.city()})
        self.answer({"ok": False})

    def do_GET(self):
        if self.path == "/stat2.php?whoami=1":
            return self.answer({"city": self.city()})
        self.answer({"ok": False}, 404)


if __name__ == "__main__":
    DIR = sys.argv[2]
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Stub)
    print(server.server_address[1], flush=True)
    server.serve_forever()
