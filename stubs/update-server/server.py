#!/usr/bin/env python3
"""Stand-in for the app's update server, which is outside the app and can't be had here.

Serves the files of one folder (the release manifest at /downloads/maozhizhi/android/latest.json and
the APK it names, as prepare.sh writes them) over HTTPS on this machine. The app's code and URLs stay
as they are: the JVM that hosts the app maps the update host to 127.0.0.1 (jdk.net.hosts.file) and
trusts this server's certificate (javax.net.ssl.trustStore).

Usage: server.py FOLDER [PORT]   (PORT 443 by default; it prints "ready" once it listens)
"""
import http.server, os, ssl, sys

root, port = sys.argv[1], int(sys.argv[2]) if len(sys.argv) > 2 else 443


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.normpath(os.path.join(root, 'files', self.path.lstrip('/')))
        if not path.startswith(os.path.join(root, 'files') + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json' if path.endswith('.json') else 'application/vnd.android.package-archive')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(root, 'cert.pem'), os.path.join(root, 'key.pem'))
server.socket = context.wrap_socket(server.socket, server_side=True)
print('ready', flush=True)
server.serve_forever()
