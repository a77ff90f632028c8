#!/usr/bin/env python3
"""Stand-in for the app's content server: the hosts of ServerConfig.defaultHost and
ServerConfig.hostList. Listens on 127.0.0.1 only and answers from a folder; nothing is canned.

    python3 stubs/server/server.py [port] [folder]      (defaults: 8765, stubs/server/files)

Point the app at it with ServerConfig.defaultHost and hostList set to 127.0.0.1:<port>
(the Launch harness does so with -Dserver=127.0.0.1:<port>). Answers:

  GET|HEAD /<path>     the file <folder>/<path>, e.g. /book/u<id>.woo (book packages),
                       /words/<word>.json (a word's records, {woos:[{id,u1..u5}]}) and their audio,
                       and any wolib=<path> resource; "Range: bytes=a-b" gets 206
  GET /update.json     computed from the newest update/<name>-<versionCode>-<versionName>.apk:
                       {versionCode,newVersion,updateCode,updateInfo,url}, updateInfo from the
                       .txt beside the APK (its line breaks sent as the two characters \\n)
  GET /patch.json      computed from the folders download/<wodir>/, one resource pack each:
                       {"evdario":[{wobook,wodir,wosize,wolib:[{womp3,wosize}]}]}
                       (the files themselves are /download/<wodir>/<womp3>)

Text files (.json .html .txt) name this server as http://s.readhub.example; any
http://<name>.readhub.example in them is answered with the host the request was sent to, so their
URLs lead back here.
"""
import json, os, re, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
TYPES = {'.json': 'application/json; charset=utf-8', '.html': 'text/html; charset=utf-8',
         '.txt': 'text/plain; charset=utf-8', '.mp3': 'audio/mpeg', '.png': 'image/png',
         '.apk': 'application/vnd.android.package-archive', '.woo': 'application/octet-stream'}
OWN_NAME = re.compile(rb'http://[a-z0-9-]+\.readhub\.example')


def update_info(host):
    """The newest APK of update/, named <name>-<versionCode>-<versionName>.apk."""
    best = None
    folder = os.path.join(FOLDER, 'update')
    for f in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        m = re.match(r'(.+)-(\d+)-([^-]+)\.apk$', f)
        if m and (best is None or int(m.group(2)) > best[0]):
            best = (int(m.group(2)), m.group(3), f)
    if best is None:
        return None
    notes = os.path.join(folder, best[2][:-4] + '.txt')
    info = open(notes, encoding='utf-8').read().strip() if os.path.isfile(notes) else ''
    return {'versionCode': best[0], 'newVersion': best[1], 'updateCode': best[0],
            'updateInfo': info.replace('\n', '\\n'), 'url': 'http://%s/update/%s' % (host, urllib.parse.quote(best[2]))}


def patch_list():
    """One pack per folder of download/, listing its files and their sizes."""
    packs = []
    folder = os.path.join(FOLDER, 'download')
    for d in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        path = os.path.join(folder, d)
        if not os.path.isdir(path):
            continue
        files = [{'womp3': f, 'wosize': os.path.getsize(os.path.join(path, f))}
                 for f in sorted(os.listdir(path)) if os.path.isfile(os.path.join(path, f))]
        packs.append({'wobook': d, 'wodir': d, 'wosize': sum(f['wosize'] for f in files), 'wolib': files})
    return {'evdario': packs}


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.answer(False)

    def do_GET(self):
        self.answer(True)

    def answer(self, with_body):
        host = self.headers.get('Host') or '%s:%d' % self.server.server_address
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        if path == '/update.json':
            info = update_info(host)
            return self.send(with_body, 404, b'') if info is None else self.send_json(with_body, info)
        if path == '/patch.json':
            return self.send_json(with_body, patch_list())
        file = os.path.normpath(os.path.join(FOLDER, path.lstrip('/')))
        if not file.startswith(FOLDER + os.sep) or not os.path.isfile(file):
            return self.send(with_body, 404, b'')
        ext = os.path.splitext(file)[1].lower()
        data = open(file, 'rb').read()
        if ext in ('.json', '.html', '.txt'):
            data = OWN_NAME.sub(b'http://' + host.encode('ascii', 'replace'), data)
        self.send(with_body, 200, data, TYPES.get(ext, 'application/octet-stream'))

    def send_json(self, with_body, obj):
        self.send(with_body, 200, json.dumps(obj, ensure_ascii=False).encode('utf-8'), TYPES['.json'])

    def send(self, with_body, code, data, ctype='text/plain'):
        m = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range') or '')
        if code == 200 and m and (m.group(1) or m.group(2)):
            size = len(data)
            start = int(m.group(1)) if m.group(1) else max(0, size - int(m.group(2)))
            end = min(int(m.group(2)), size - 1) if m.group(1) and m.group(2) else size - 1
            if start > end:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % size)
                self.send_header('Content-Length', '0')
                self.end_headers()
                return
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
            data = data[start:end + 1]
        else:
            self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Accept-Ranges', 'bytes')
        self.end_headers()
        if with_body:
            self.wfile.write(data)


def main():
    global FOLDER
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    if len(sys.argv) > 2:
        FOLDER = os.path.abspath(sys.argv[2])
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('content server on http://127.0.0.1:%d/ serving %s' % (port, FOLDER), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
