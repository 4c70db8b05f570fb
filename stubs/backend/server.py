# Stands in for the app's backend https://backend.example, which can't be had here: the upstream API
# (GetVinToken, UpdateCanDataJson, GetEpoch, GetUserFence), the FMS API (GetIotConnectString), the
# remote-config values (GET /api/RemoteConfig, read by stubs/src/.../FirebaseRemoteConfig.kt) and the
# update file (GET /files/<name>). Plain HTTP on 127.0.0.1, Python 3.11 standard library only.
# For runs it also hands out what the IoT Hub side would: GET /api/blob/sas?container=NAME creates that
# container in Azurite (--blob, the development account) and returns a container SAS URL for `blobsas`.
#
# Start (from /work/main):
#   python3 stubs/backend/server.py --port 8089 [--data DIR] [--fence FILE] [--remote-config FILE]
#                                   [--files DIR] [--iot-hub-host HOST] [--blob URL]
# e.g. --fence src/main/assets/FenceInfo.json. Accepted CAN/GPS batches: GET /store/candata.
import argparse
import base64
import hashlib
import hmac
import json
import os
import secrets
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.error import HTTPError
from urllib.parse import parse_qs, unquote, urlencode, urlsplit
from urllib.request import Request, urlopen

# Azurite's published development account (https://learn.microsoft.com/azure/storage/common/storage-use-azurite).
BLOB_ACCOUNT = "devstoreaccount1"
BLOB_KEY = base64.b64decode("Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==")
UPDATE_FILE = "golfcar_1.0.5.apk"  # "<name>_<major>.<minor>.<code>" as UpdateHelper.checkApkVersion splits it


class Backend:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        os.makedirs(args.data, exist_ok=True)
        self.candata_path = os.path.join(args.data, "candata.jsonl")
        self.tokens_path = os.path.join(args.data, "tokens.json")
        # Tokens survive a restart, as the app keeps using the one it got until told otherwise.
        self.tokens = self._read_json(self.tokens_path, {})
        secret_path = os.path.join(args.data, "iot-secret")
        if not os.path.exists(secret_path):
            with open(secret_path, "w") as f:
                f.write(secrets.token_hex(32))
        with open(secret_path) as f:
            self.iot_secret = f.read().strip().encode()
        self.files_dir = args.files or os.path.join(args.data, "files")
        if not args.files:
            self._make_placeholder_update(os.path.join(self.files_dir, UPDATE_FILE))

    @staticmethod
    def _read_json(path, default):
        if not os.path.exists(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    @staticmethod
    def _make_placeholder_update(path):
        if os.path.exists(path):
            return
        os.makedirs(os.path.dirname(path), exist_ok=True)
        # An APK is a zip; this one only carries a note and some bytes so the download has a size.
        with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as z:
            z.writestr("README.txt", "Placeholder golf-cart app update 1.0.5 served by stubs/backend.\n")
            z.writestr("payload.bin", secrets.token_bytes(48 * 1024))

    def issue_token(self, user_name, body):
        token = secrets.token_urlsafe(32)
        with self.lock:
            self.tokens[token] = {"userName": user_name, "device": body["phone"],
                                  "bodyUserName": body["userName"], "version": body.get("version"),
                                  "issued": int(time.time())}
            with open(self.tokens_path, "w", encoding="utf-8") as f:
                json.dump(self.tokens, f, indent=1)
        return token

    def token_device(self, token):
        with self.lock:
            entry = self.tokens.get(token)
        return entry and entry["device"]

    def store_candata(self, device_id, body):
        record = {"time": int(time.time()), "deviceId": device_id, "body": body}
        with self.lock, open(self.candata_path, "a", encoding="utf-8") as f:
            f.write(json.dumps(record, ensure_ascii=False) + "\n")

    def stored_candata(self):
        with self.lock:
            if not os.path.exists(self.candata_path):
                return []
            with open(self.candata_path, encoding="utf-8") as f:
                return [json.loads(line) for line in f if line.strip()]

    def iot_connect_string(self, key):
        digest = hmac.new(self.iot_secret, key.encode(), hashlib.sha256).digest()
        return "HostName=%s;DeviceId=%s;SharedAccessKey=%s" % (
            self.args.iot_hub_host, key, base64.b64encode(digest).decode())

    def blob_container_sas(self, container):
        """Creates container (if missing) with an account SAS, returns a container SAS URL (read/add/create/write/list)."""
        base, version = self.args.blob.rstrip("/"), "2021-08-06"
        expiry = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() + 24 * 3600))
        sign = lambda *fields: base64.b64encode(hmac.new(BLOB_KEY, "\n".join(fields).encode(), hashlib.sha256).digest()).decode()
        account_sas = urlencode({"sv": version, "ss": "b", "srt": "c", "sp": "c", "se": expiry,
                                 "sig": sign(BLOB_ACCOUNT, "c", "b", "c", "", expiry, "", "", version, "", "")})
        try:
            urlopen(Request("%s/%s?restype=container&%s" % (base, container, account_sas), method="PUT"), timeout=10).close()
        except HTTPError as e:
            if e.code != 409:  # 409: the container already exists
                raise
        return "%s/%s?%s" % (base, container, urlencode({"sv": version, "sr": "c", "sp": "racwl", "se": expiry,
            "sig": sign("racwl", "", expiry, "/blob/%s/%s" % (BLOB_ACCOUNT, container), "", "", "", version, "c",
                        "", "", "", "", "", "", "")}))

    def remote_config(self):
        if self.args.remote_config:
            values = self._read_json(self.args.remote_config, {})
        else:
            # Shape read by VersionInfoScreen.checkAppVersion: a list of maps keyed
            # VERSION_GOLFCAR_STANDARD with FleetMsAppVersion's fields; version > 4 means "newer".
            values = {"golfAppVersion": [{"VERSION_GOLFCAR_STANDARD": {
                "pkgName": "com.tortafen.golfcar", "version": 5,
                "url": "http://127.0.0.1:%d/files/%s" % (self.args.port, UPDATE_FILE),
                "isForceUpdate": False}}]}
        # Remote Config values are strings; structured values travel as JSON text.
        return {k: v if isinstance(v, str) else json.dumps(v) for k, v in values.items()}


class Handler(BaseHTTPRequestHandler):
    backend: Backend = None

    def log_message(self, fmt, *args):
        print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)

    def send_body(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body, ensure_ascii=False)
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_text(self, status, text):
        self.send_body(status, text + "\n", "text/plain; charset=utf-8")

    def read_json_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError):
            return None

    def do_POST(self):
        path = urlsplit(self.path).path
        lower = path.lower()
        if lower.startswith("/api/auth/getvintoken/") and len(path) > len("/api/auth/getvintoken/"):
            user_name = unquote(path[len("/api/auth/getvintoken/"):])
            body = self.read_json_body()
            if not isinstance(body, dict) or not body.get("phone") or not body.get("userName"):
                return self.send_text(400, "body must be JSON with phone and userName")
            token = self.backend.issue_token(user_name, body)
            return self.send_body(200, {"epoch": int(time.time()), "TokenID": token})
        if lower == "/api/upstream/updatecandatajson":
            device_id = self.headers.get("X-DeviceID", "")
            issued_for = self.backend.token_device(self.headers.get("X-TokenID", ""))
            if not issued_for or issued_for != device_id:
                self.rfile.read(int(self.headers.get("Content-Length") or 0))
                return self.send_text(401, "unknown token for this device")
            body = self.read_json_body()
            if body is None:
                return self.send_text(400, "body must be JSON")
            self.backend.store_candata(device_id, body)
            return self.send_body(200, {"result": "ok"})
        self.send_text(404, "no such endpoint: POST " + path)

    def do_GET(self):
        url = urlsplit(self.path)
        path, lower, query = url.path, url.path.lower(), parse_qs(url.query)
        if lower == "/api/auth/getepoch":
            return self.send_body(200, {"epoch": int(time.time())})
        if lower == "/getuserfence":
            if not self.backend.args.fence:
                return self.send_text(404, "no fence for device %s" % query.get("did", [""])[0])
            with open(self.backend.args.fence, "rb") as f:
                return self.send_body(200, f.read(), "application/geo+json")
        if lower == "/api/fms/getiotconnectstring":
            key = query.get("hardwareKey", [""])[0]
            if not key:
                return self.send_text(400, "hardwareKey is required")
            return self.send_body(200, self.backend.iot_connect_string(key), "text/plain; charset=utf-8")
        if lower == "/api/remoteconfig":
            return self.send_body(200, self.backend.remote_config())
        if lower == "/api/blob/sas":
            try:
                return self.send_text(200, self.backend.blob_container_sas(query.get("container", ["golfcar-logs"])[0]))
            except OSError as e:
                return self.send_text(502, "Azurite at %s: %s" % (self.backend.args.blob, e))
        if lower == "/store/candata":
            return self.send_body(200, self.backend.stored_candata())
        if path.startswith("/files/"):
            name = os.path.basename(unquote(path[len("/files/"):]))
            file_path = os.path.join(self.backend.files_dir, name)
            if not name or not os.path.isfile(file_path):
                return self.send_text(404, "no such file: " + name)
            kind = "application/vnd.android.package-archive" if name.endswith(".apk") else "application/octet-stream"
            with open(file_path, "rb") as f:
                return self.send_body(200, f.read(), kind)
        self.send_text(404, "no such endpoint: GET " + path)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for https://backend.example")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default="/tmp/golfcar-backend", help="tokens, candata.jsonl, IoT secret")
    parser.add_argument("--fence", help="GeoJSON FeatureCollection served by /GetUserFence (404 without)")
    parser.add_argument("--remote-config", help="JSON object of remote-config key -> value")
    parser.add_argument("--files", help="directory served under /files/ (default: DATA/files with a placeholder)")
    parser.add_argument("--iot-hub-host", default="127.0.0.1", help="HostName in the IoT connection strings")
    parser.add_argument("--blob", default="http://127.0.0.1:10000/" + BLOB_ACCOUNT, help="Azurite blob endpoint for /api/blob/sas")
    args = parser.parse_args()
    Handler.backend = Backend(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend stand-in on http://127.0.0.1:%d, data in %s" % (args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
