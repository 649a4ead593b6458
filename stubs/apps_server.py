#!/usr/bin/env python3
"""Stand-in for the developer's apps server: a small working replacement that answers, under
/AppsRelated/android/, the five calls MyServerInfo makes, from what has been saved to it (kept in memory).
Run: python3 stubs/apps_server.py [port]   (port 8000 by default, on this machine only)"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

apps = {}  # appid -> app entry
ads = {}  # appid -> ad entries


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        folder, call = url.path.rsplit("/", 1)
        body = None
        if folder != "/AppsRelated/android":
            call = None
        if call == "save_app.php":
            entry = json.loads(q["json"])
            apps[entry["appid"]] = entry
            body = "1"
        elif call == "save_ads.php":
            saved = {}
            for entry in json.loads(q["json"])["adEntries"]:
                saved.setdefault(entry["appid"], []).append(entry)
            ads.update(saved)
            body = "1"
        elif call == "get_version.php":
            app = apps.get(q.get("appid"))
            body = str(app["version"] if app else -1)
        elif call == "get_ads_in_json.php":
            body = json.dumps({"adEntries": ads.get(q.get("appid"), [])})
        elif call == "get_suggestions_in_json.php":
            store_id = q.get("developer_store_id", "")
            developer = store_id.split("..")[0]
            body = json.dumps({"suggestionEntries": [
                {"developer_store_id": store_id, "s_appid": a["appid"], "s_appname": a["appname"], "s_appicon_address": ""}
                for a in apps.values() if a["developername"] == developer]})
        if body is None:
            self.send_error(404)
            return
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
