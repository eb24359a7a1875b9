#!/usr/bin/env python3
"""Stand-in for the Sentinel server, which can't be had here: a small working replacement for the
calls in SentinelApi, kept in memory.

    python3 stubs/sentinel_server.py [--port 8080] CODE [CODE ...]

Each CODE is one of the admin's one-time pairing codes, good for one registration. A registered
device gets a token, which every other call must send as "Authorization: Bearer <token>".
Wrong code: 403; bad token: 401. Every request is logged on standard error.
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer

codes = set()
devices = {}  # deviceId -> the record that GET v1/devices/{deviceId} answers with
tokens = {}  # deviceId -> token
# path -> (field of the device's record, field of the body that it keeps; None for the whole body)
UPDATES = {"/v1/devices/heartbeat": ("lastHeartbeat", None), "/v1/devices/consent": ("consent", "consent"),
           "/v1/devices/location": ("lastLocation", "location")}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self, device_id):
        token = tokens.get(device_id)
        if token is not None and self.headers.get("Authorization") == "Bearer " + token:
            return True
        self.answer(401, {"error": "bad token"})
        return False

    def do_GET(self):
        if not self.path.startswith("/v1/devices/"):
            return self.answer(404, {"error": "not found"})
        device_id = self.path.removeprefix("/v1/devices/")
        if self.authorized(device_id):
            self.answer(200, devices[device_id])

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        device_id = body.get("deviceId", "")
        if self.path == "/v1/devices/register":
            if body.get("pairingCode") not in codes:
                return self.answer(403, {"error": "unknown or used pairing code"})
            codes.remove(body["pairingCode"])
            tokens[device_id] = secrets.token_hex(16)
            devices[device_id] = {k: body.get(k) for k in ("deviceId", "name", "model", "androidVersion", "consent")}
            return self.answer(200, {"deviceToken": tokens[device_id]})
        if self.path not in UPDATES:
            return self.answer(404, {"error": "not found"})
        if self.authorized(device_id):
            field, key = UPDATES[self.path]
            devices[device_id][field] = body.get(key) if key else {k: v for k, v in body.items() if k != "deviceId"}
            self.answer(200, {"ok": True})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in Sentinel server")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("codes", nargs="+", help="one-time pairing codes")
    args = parser.parse_args()
    codes.update(args.codes)
    HTTPServer(("localhost", args.port), Handler).serve_forever()
