#!/usr/bin/env python3
"""Stand-in for the home network NAS's WS-Discovery responder (what Windows and NAS boxes run):
listens for WS-Discovery probes on 239.255.255.250:3702 over loopback and answers a Probe for a
computer (p:Computer) with a ProbeMatches message sent from the NAS's address. Started by
start-samba.sh with that address as its argument."""
import re
import socket
import sys
import uuid

GROUP, PORT = "239.255.255.250", 3702
home = sys.argv[1]

listen = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
listen.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
listen.bind(("", PORT))
listen.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(GROUP) + socket.inet_aton("127.0.0.1"))
answer = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
answer.bind((home, 0))
device = "urn:uuid:%s" % uuid.uuid4()

while True:
    data, sender = listen.recvfrom(65536)
    body = data.decode("utf-8", "replace")
    if "/discovery/Probe</" not in body or not re.search(r"<[\w:]*Types>[^<]*\bComputer\b", body):
        continue
    message = re.search(r"<[\w:]*MessageID>([^<]+)<", body)
    reply = ('<?xml version="1.0" encoding="UTF-8"?>'
             '<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"'
             ' xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing"'
             ' xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"'
             ' xmlns:p="http://schemas.microsoft.com/windows/pub/2005/07">'
             '<s:Header><a:MessageID>urn:uuid:%s</a:MessageID>'
             '<a:RelatesTo>%s</a:RelatesTo>'
             '<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>'
             '<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>'
             '<s:Body><d:ProbeMatches><d:ProbeMatch>'
             '<a:EndpointReference><a:Address>%s</a:Address></a:EndpointReference>'
             '<d:Types>p:Computer</d:Types><d:XAddrs>http://%s:5357/</d:XAddrs>'
             '<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>'
             % (uuid.uuid4(), message.group(1) if message else "", device, home))
    answer.sendto(reply.encode("utf-8"), sender)
