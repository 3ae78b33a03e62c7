/*
 * Holds Lua program texts as Java string constants and registers them in a map under short names.
 * Two texts are reusable modules: one mixes an event bus into any table, the other builds model
 * tables that hold a value, its default and a list of change watchers. A third requires a module
 * named 'driver' and wraps its print, arg and export entries so that every model passed through
 * them is checked, given notify hooks and, on export, stored by id. The fourth replaces several
 * standard Lua functions with Lua versions and expects newrandom and table.pairs to exist where it
 * runs.
 */
package com.torrenix.panoptic.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static constants; nothing here keeps per-instance state.
 */
public class LuaSources {
	/**
	 * Running this text yields a function that adds on, off and emit to the table it is given;
	 * each call makes a fresh handlers closure, so two objects never share handlers. off with no
	 * handler drops the whole event, otherwise it sets matching entries to nil, leaving holes that
	 * emit skips because it walks with pairs, not ipairs. Handlers get only the emitted arguments,
	 * not the object: after bus:on('x', f):on('x', g), bus:emit('x', 1) calls f(1) and g(1). All
	 * three return self so calls chain.
	 */
	public final static String EVENTBUS = "return function(obj)\n" + 
			"	local handlers = {}\n" + 
			"	function obj:on(ev, h)\n" + 
			"		if handlers[ev] == nil then\n" + 
			"			handlers[ev] = {}\n" + 
			"		end\n" + 
			"		table.insert(handlers[ev], h)\n" + 
			"		return self\n" + 
			"	end\n" + 
			"	function obj:off(ev, h)\n" + 
			"		if h == nil then\n" + 
			"			handlers[ev] = nil\n" + 
			"		elseif handlers[ev] ~= nil then\n" + 
			"			for k, v in pairs(handlers[ev]) do\n" + 
			"				if v == h then\n" + 
			"					handlers[ev][k] = nil\n" + 
			"				end\n" + 
			"			end\n" + 
			"		end\n" + 
			"		return self\n" + 
			"	end\n" + 
			"	function obj:emit(ev, ...)\n" + 
			"		local h = handlers[ev]\n" + 
			"		if h ~= nil then\n" + 
			"			for k, v in pairs(h) do\n" + 
			"				v(...)\n" + 
			"			end\n" + 
			"		end\n" + 
			"		return self\n" + 
			"	end\n" + 
			"end\n";

	/**
	 * basemodel sets value and default to the same start value, and set calls self:rawset before
	 * each watcher, so a rawset replaced later on the same table also runs on set. extend copies
	 * keys shallowly in argument order, later tables winning. The Arg constructors have no id and
	 * gain reset, which restores value from default. The Val constructors set mut to false.
	 * withitems copies only the array part through ipairs, so {'a', nil, 'c'} becomes {'a'}.
	 * withdefault changes both default and value, so reset afterwards returns to the new default.
	 */
	public final static String MODEL = "local M = {}\n" + 
			"--package.loaded['model'] = M\n" + 
			"\n" + 
			"local function basemodel(name, descr, type, mut, id, val)\n" + 
			"	return {\n" + 
			"		name = name,\n" + 
			"		description = descr,\n" + 
			"		type = type,\n" + 
			"		mut = mut,\n" + 
			"		id = id,\n" + 
			"		value = val,\n" + 
			"		default = val,\n" + 
			"		withdefault = function(self, default) self.default = default; self.value = default; return self end,\n" + 
			"		watchers = {},\n" + 
			"		get = function(self, ...) return self.value end,\n" + 
			"		rawset = function(self, val, ...) self.value = val; return self end,\n" + 
			"		set = function(self, val, ...)\n" + 
			"			self:rawset(val, ...)\n" + 
			"			for _, f in ipairs(self.watchers) do\n" + 
			"				f(self, val, ...)\n" + 
			"			end\n" + 
			"			return self\n" + 
			"		end,\n" + 
			"		onchange = function(self, f)\n" + 
			"			table.insert(self.watchers, f)\n" + 
			"			return self\n" + 
			"		end\n" + 
			"	}\n" + 
			"end\n" + 
			"\n" + 
			"local function extend(base, ...)--ext)\n" + 
			"	local arg = {...}\n" + 
			"	for _, ext in ipairs(arg) do\n" + 
			"		for k, v in pairs(ext) do\n" + 
			"			base[k] = v\n" + 
			"		end\n" + 
			"	end\n" + 
			"	return base\n" + 
			"end\n" + 
			"\n" + 
			"local resetable = {\n" + 
			"	reset = function(self)\n" + 
			"		self.value = self.default\n" + 
			"	end\n" + 
			"}\n" + 
			"\n" + 
			"--\n" + 
			"-- ARGUMENTS\n" + 
			"--\n" + 
			"M.StringArg = function(name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'string', true, nil, ''), resetable, {\n" + 
			"		withhint = function(self, hint) self.hint = hint; return self end,\n" + 
			"		withinput = function(self, inputtype) self.inputtype = inputtype; return self end,\n" + 
			"		withvalidation = function(self, validate) self.validate = validate; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.NumberArg = function(name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'number', true, nil, 0), resetable, {\n" + 
			"		range = {0, 100},\n" + 
			"		withrange = function(self, from, to, step) self.range = {from, to, step}; return self end,\n" + 
			"		withvalidation = function(self, validate) self.validate = validate; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.BoolArg = function(name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'boolean', true, nil, false), resetable, {\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.ListArg = function(name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'list', true, nil, 1), resetable, {\n" + 
			"		items = {},\n" + 
			"		withitems = function(self, items)\n" + 
			"			self.items = {};\n" + 
			"			for i, v in ipairs(items) do self.items[i] = v end\n" + 
			"			return self\n" + 
			"		end,\n" + 
			"		--withview = function(self, v) return self end, -- TODO: list, dropdown, radio, multi\n" + 
			"		onselect = function(self, f)\n" + 
			"			self.onselect = f\n" + 
			"			return self\n" + 
			"		end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"--\n" + 
			"-- Immutable models\n" + 
			"--\n" + 
			"M.StringVal = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'string', false, id, ''), {\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.NumberVal = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'number', false, id, 0), {\n" + 
			"		range = {0, 100},\n" + 
			"		withrange = function(self, from, to) self.range = {from, to}; return self end,\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"--\n" + 
			"-- Mutable models\n" + 
			"--\n" + 
			"M.String = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'string', true, id, ''), {\n" + 
			"		withhint = function(self, hint) self.hint = hint; return self end,\n" + 
			"		withinput = function(self, inputtype) self.inputtype = inputtype; return self end,\n" + 
			"		withvalidation = function(self, validate) self.validate = validate; return self end,\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.Number = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'number', true, id, 0), {\n" + 
			"		withrange = function(self, from, to, step) self.range = {from, to, step}; return self end,\n" + 
			"		withvalidation = function(self, validate) self.validate = validate; return self end,\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.Bool = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'boolean', true, id, false), {\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.Void = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'void', true, id, nil), {\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end,\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"M.List = function(id, name, descr)\n" + 
			"	return extend(basemodel(name, descr, 'list', true, id, 1), {\n" + 
			"		items = {},\n" + 
			"		withitems = function(self, items)\n" + 
			"			self.items = {};\n" + 
			"			for i, v in ipairs(items) do self.items[i] = v end\n" + 
			"			return self\n" + 
			"		end,\n" + 
			"		withcategory = function(self, cat) self.category = cat; return self end,\n" + 
			"		withargs = function(self, ...) self.args = {...} ; return self end,\n" + 
			"	})\n" + 
			"end\n" + 
			"\n" + 
			"return M\n" + 
			"\n";
	
	/**
	 * decorate passes whatever the wrapper returns to the original function, so the print wrapper
	 * turns print('x') into the old print(driver.id, 'x'). modelize turns a plain name or
	 * description into a function returning it, wraps rawset to call driver.notify(id, false, ...)
	 * after storing, and adds show, plus enable only when mut is true. Because it asserts that
	 * shown and enabled are still nil and then sets them, modelizing the same table twice fails
	 * the shown assert. export also demands a string id and stores the model in driver.models,
	 * created on first use; a later export with the same id replaces the earlier one.
	 */
	public final static String _PANOPTIC = "local driver = require('driver')\n" + 
			"\n" + 
			"local function decorate(object, method, wrapper)\n" + 
			"	local m = object[method]\n" + 
			"	object[method] = function(...)\n" + 
			"		return m(wrapper(...))\n" + 
			"	end\n" + 
			"end\n" + 
			"\n" + 
			"local function functionize(object, field)\n" + 
			"	local v = object[field]\n" + 
			"	if v == nil then return end\n" + 
			"	if type(v) ~= 'function' then\n" + 
			"		object[field] = function()\n" + 
			"			return v\n" + 
			"		end\n" + 
			"	end\n" + 
			"end\n" + 
			"\n" + 
			"local function modelize(m)\n" + 
			"	assert(type(m.type) == 'string', 'Model type must be string')\n" + 
			"\n" + 
			"	assert(type(m.name) == 'string' or type(m.name) == 'function', 'Model name must be string or function')\n" + 
			"	functionize(m, 'name')\n" + 
			"\n" + 
			"	assert(m.description == nil or type(m.description) == 'string' or type(m.description) == 'function',\n" + 
			"		'Model description must be string or function')\n" + 
			"	functionize(m, 'description')\n" + 
			"\n" + 
			"	if type(m.args) == 'table' then\n" + 
			"		-- wrap get(), set(), validate(), enable() and show() functions\n" + 
			"		for k, v in pairs(m.args) do\n" + 
			"			functionize(v, 'name')\n" + 
			"			functionize(v, 'description')\n" + 
			"		end\n" + 
			"	end\n" + 
			"\n" + 
			"	assert(type(m.get) == 'function', 'Model getter must be a function')\n" + 
			"\n" + 
			"	assert(type(m.rawset) == 'function', 'Model setter must be a function')\n" + 
			"	local setter = m.rawset\n" + 
			"	m.rawset = function(self, val, ...)\n" + 
			"		local res = setter(self, val, ...)\n" + 
			"		if self.id then driver.notify(self.id, false, ...) end\n" + 
			"		return res\n" + 
			"	end\n" + 
			"\n" + 
			"	assert(m.shown == nil, 'shown attribute is internal')\n" + 
			"	\n" + 
			"	m.show = function(self, shown, ...)\n" + 
			"		self.shown = shown\n" + 
			"		if self.id then driver.notify(self.id, true, ...) end\n" + 
			"	end\n" + 
			"	m.shown = true\n" + 
			"\n" + 
			"	assert(m.enabled == nil, 'enabled attribute is internal')\n" + 
			"	if m.mut then\n" + 
			"		m.enable = function(self, enabled, ...)\n" + 
			"			self.enabled = enabled\n" + 
			"			if self.id then driver.notify(self.id, true) end\n" + 
			"		end\n" + 
			"		m.enabled = true\n" + 
			"	end\n" + 
			"	return m\n" + 
			"end\n" + 
			"\n" + 
			"decorate(_G, 'print', function(...)\n" + 
			"	return driver.id, ...\n" + 
			"end)\n" + 
			"\n" + 
			"decorate(driver, 'arg', function(m)\n" + 
			"	if m ~= nil then modelize(m) end\n" + 
			"	return m\n" + 
			"end)\n" + 
			"\n" + 
			"decorate(driver, 'export', function(m)\n" + 
			"	m = modelize(m)\n" + 
			"\n" + 
			"	assert(type(m.id) == 'string', 'Model id must be string')\n" + 
			"\n" + 
			"	if driver.models == nil then\n" + 
			"		driver.models = {}\n" + 
			"	end\n" + 
			"	driver.models[m.id] = m\n" + 
			"	return m\n" + 
			"end)\n" + 
			"";

	/**
	 * assert returns all its arguments on success and raises the given values, or 'assertion
	 * failed' when none follow. ipairs stops at the first nil. table.sort is an in-place quicksort
	 * that uses the leftmost element as its pivot and returns the table; with no comparator it
	 * uses <. gmatch finds each match from init, then re-runs match from the old position to get
	 * the captures; an empty match advances init by one so the loop cannot stall. math.random and
	 * math.randomseed share the single object made by newrandom(), so seeding affects every later
	 * call. coroutine.wrap raises the coroutine's error instead of returning false.
	 */
	public final static String _STDLIB = "function assert(c, ...)\n" + 
			"	if c then\n" + 
			"		return c, ...\n" + 
			"	end\n" + 
			"	if select(\"#\", ...) == 0 then\n" + 
			"		error(\"assertion failed\")\n" + 
			"	end\n" + 
			"	error(...)\n" + 
			"end\n" + 
			"\n" + 
			"local function ipairs_iterator(t, index)\n" + 
			"	local nextIndex = index + 1\n" + 
			"	local nextValue = t[nextIndex]\n" + 
			"	if nextValue ~= nil then\n" + 
			"		return nextIndex, nextValue\n" + 
			"	end\n" + 
			"end\n" + 
			"\n" + 
			"function ipairs(t)\n" + 
			"	return ipairs_iterator, t, 0\n" + 
			"end\n" + 
			"pairs = table.pairs\n" + 
			"\n" + 
			"do\n" + 
			"	local function partition_nocomp(tbl, left, right, pivot)\n" + 
			"		local pval = tbl[pivot]\n" + 
			"		tbl[pivot], tbl[right] = tbl[right], pval\n" + 
			"		local store = left\n" + 
			"		for v = left, right - 1, 1 do\n" + 
			"			local vval = tbl[v]\n" + 
			"			if vval < pval then\n" + 
			"				tbl[v], tbl[store] = tbl[store], vval\n" + 
			"				store = store + 1\n" + 
			"			end\n" + 
			"		end\n" + 
			"		tbl[store], tbl[right] = tbl[right], tbl[store]\n" + 
			"		return store\n" + 
			"	end\n" + 
			"	local function quicksort_nocomp(tbl, left, right)\n" + 
			"		if right > left then\n" + 
			"			local pivot = left\n" + 
			"			local newpivot = partition_nocomp(tbl,left,right,pivot)\n" + 
			"			quicksort_nocomp(tbl,left,newpivot-1)\n" + 
			"			return quicksort_nocomp(tbl,newpivot+1,right)\n" + 
			"		end\n" + 
			"		return tbl\n" + 
			"	end\n" + 
			"\n" + 
			"	local function partition_comp(tbl, left, right, pivot, comp)\n" + 
			"		local pval = tbl[pivot]\n" + 
			"		tbl[pivot], tbl[right] = tbl[right], pval\n" + 
			"		local store = left\n" + 
			"		for v = left, right - 1, 1 do\n" + 
			"			local vval = tbl[v]\n" + 
			"			if comp(vval, pval) then\n" + 
			"				tbl[v], tbl[store] = tbl[store], vval\n" + 
			"				store = store + 1\n" + 
			"			end\n" + 
			"		end\n" + 
			"		tbl[store], tbl[right] = tbl[right], tbl[store]\n" + 
			"		return store\n" + 
			"	end\n" + 
			"	local function quicksort_comp(tbl, left, right, comp)\n" + 
			"		if right > left then\n" + 
			"			local pivot = left\n" + 
			"			local newpivot = partition_comp(tbl,left,right,pivot, comp)\n" + 
			"			quicksort_comp(tbl,left,newpivot-1, comp)\n" + 
			"			return quicksort_comp(tbl,newpivot+1,right, comp)\n" + 
			"		end\n" + 
			"		return tbl\n" + 
			"	end\n" + 
			"\n" + 
			"	function table.sort(tbl, comp) -- quicksort\n" + 
			"	    if comp then\n" + 
			"		    return quicksort_comp(tbl,1, #tbl, comp)\n" + 
			"	    end\n" + 
			"    	return quicksort_nocomp(tbl, 1, #tbl)\n" + 
			"	end\n" + 
			"end\n" + 
			"\n" + 
			"function string.len(s)\n" + 
			"	return #s\n" + 
			"end\n" + 
			"\n" + 
			"local tableconcat = table.concat\n" + 
			"\n" + 
			"function string.rep(s, n)\n" + 
			"	local t = {}\n" + 
			"	for i = 1, n do\n" + 
			"		t[i] = s\n" + 
			"	end\n" + 
			"	return tableconcat(t)\n" + 
			"end\n" + 
			"\n" + 
			"function string.gmatch(str, pattern)\n" + 
			"	local init = 1\n" + 
			"	local function gmatch_it()\n" + 
			"		if init <= str:len() then \n" + 
			"			local s, e = str:find(pattern, init)\n" + 
			"			if s then\n" + 
			"				local oldInit = init\n" + 
			"				init = e >= s and e + 1 or s + 1 -- an empty match moves on by one\n" + 
			"				return str:match(pattern, oldInit)\n" + 
			"			end\n" + 
			"		end\n" + 
			"	end\n" + 
			"	return gmatch_it\n" + 
			"end\n" + 
			"\n" + 
			"function math.max(max, ...)\n" + 
			"	local select = select\n" + 
			"	for i = 1, select(\"#\", ...) do\n" + 
			"		local v = select(i, ...)\n" + 
			"		max = (max < v) and v or max\n" + 
			"	end\n" + 
			"	return max\n" + 
			"end\n" + 
			"\n" + 
			"function math.min(min, ...)\n" + 
			"	local select = select\n" + 
			"	for i = 1, select(\"#\", ...) do\n" + 
			"		local v = select(i, ...)\n" + 
			"		min = (min > v) and v or min\n" + 
			"	end\n" + 
			"	return min\n" + 
			"end\n" + 
			"\n" + 
			"\n" + 
			"do\n" + 
			"	local static_random = newrandom()\n" + 
			"\n" + 
			"	function math.random(upper, lower)\n" + 
			"		return static_random:random(upper, lower)\n" + 
			"	end\n" + 
			"\n" + 
			"	function math.randomseed(seed)\n" + 
			"		return static_random:seed(seed)\n" + 
			"	end\n" + 
			"end\n" + 
			"\n" + 
			"\n" + 
			"do\n" + 
			"	local error = error\n" + 
			"	local ccreate = coroutine.create\n" + 
			"	local cresume = coroutine.resume\n" + 
			"\n" + 
			"	local function wrap_helper(status, ...)\n" + 
			"		if status then\n" + 
			"			return ...\n" + 
			"		end\n" + 
			"		error(...)\n" + 
			"	end\n" + 
			"\n" + 
			"	function coroutine.wrap(f)\n" + 
			"		local coro = ccreate(f)\n" + 
			"		return function(...)\n" + 
			"			return wrap_helper(\n" + 
			"				cresume(\n" + 
			"					coro, ...\n" + 
			"				)\n" + 
			"			)\n" + 
			"		end\n" + 
			"	end\n" + 
			"end\n" + 
			"";

	/**
	 * Filled once by the static block below. The string constants are built only from literals, so
	 * they are compile-time constants and already set when that block runs. Because it is a
	 * HashMap, iterating it does not follow the order of the put calls.
	 */
	public static final Map<String, String> FILES = new HashMap<>();
	
	static {
		// This text calls require('driver') first and uses assert with a message, so the driver
		// module must be resolvable when it runs.
		FILES.put("_panoptic", LuaSources._PANOPTIC);
		// Running this text returns the mixin function itself rather than a module table.
		FILES.put("eventbus", LuaSources.EVENTBUS);
		// Running this text returns the constructor table M, which callers keep from the returned
		// value.
		FILES.put("model", LuaSources.MODEL);
		// Needs newrandom and table.pairs in the environment, and it replaces the global assert,
		// ipairs and pairs used by the other texts for any code that runs after it.
		FILES.put("_stdlib", LuaSources._STDLIB);
	}
}
