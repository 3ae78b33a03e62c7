-- Example driver: a device speaking lines over TCP, with one model of each type the widgets use.
local driver = require('driver')
local model = require('model')
local storage = require('storage')
local net = require('net')

local host = model.StringArg('Host', 'Address of the device'):withdefault('127.0.0.1')
local port = model.NumberArg('Port', 'TCP port of the device'):withrange(1, 65535, 1):withdefault(7000)
driver.arg(host)
driver.arg(port)

local conn
local buffer = ''

local function send(line)
	if conn then conn:write(line .. '\n') end
end

local ping = model.Void('ping', 'Ping', 'Sends PING to the device')
	:onchange(function() send('PING') end)
local reply = model.StringVal('reply', 'Reply', 'Last line the device sent')
local received = model.NumberVal('received', 'Lines received', 'Lines the device sent since start')
	:withrange(0, 1000)
local level = model.Number('level', 'Level', 'Level of the device'):withrange(0, 100, 1)
	:withdefault(storage.get('level') or 50)
	:onchange(function(self, v) storage.set('level', v); send('LEVEL ' .. v) end)
local power = model.Bool('power', 'Power', 'Power of the device')
	:withdefault(storage.get('power') or false)
	:onchange(function(self, v) storage.set('power', v); send(v and 'POWER ON' or 'POWER OFF') end)

for _, m in ipairs({ping, reply, received, level, power}) do
	driver.export(m)
end

function driver.init(h, p)
	conn = net.tcp({
		host = h or host.value,
		port = p or port.value,
		connected = function(c) send('HELLO') end,
		read = function(c, data)
			buffer = buffer .. data
			local nl = buffer:find('\n', 1, true)
			while nl do
				reply:set(buffer:sub(1, nl - 1))
				received:set(received.value + 1)
				buffer = buffer:sub(nl + 1)
				nl = buffer:find('\n', 1, true)
			end
		end,
		error = function(c, msg) reply:set('error: ' .. tostring(msg)) end,
		closed = function(c) conn = nil end
	})
end

function driver.exit()
	if conn then conn:close() end
end
