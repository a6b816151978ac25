/*
 * ADvantage plug-in loader script: the SDK puts it into the head of an ADvantage creative (a page
 * that includes "advantage-android.js"). It gives the creative window.ADvantage on top of the native
 * bridge window.AdvantagePluginJSBridge; commands the bridge has no method for go as
 * advantage://<command>?<params> URLs to the plug-in. Callbacks are handed to the SDK as templates
 * in which "%@" stands for the result object.
 */
(function () {
	if (window.ADvantage) {
		return;
	}
	var bridge = window.AdvantagePluginJSBridge;
	var listeners = {};
	var callbacks = [];

	function callback(f) {
		if (typeof f != 'function') {
			return '';
		}
		callbacks.push(f);
		return 'ADvantage_callback(' + (callbacks.length - 1) + ',%@)';
	}

	function command(name, params) {
		var query = [];
		for (var key in params) {
			if (params[key] !== undefined && params[key] !== '') {
				query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
			}
		}
		window.location.href = 'advantage://' + name + (query.length ? '?' + query.join('&') : '');
	}

	function options(o) {
		return JSON.stringify(o || {});
	}

	window.ADvantage_callback = function (id, result) {
		callbacks[id](result);
	};

	window.ADvantage_fireEvent = function (event, data) {
		var handlers = listeners[event] || [];
		for (var i = 0; i < handlers.length; i++) {
			handlers[i](data);
		}
	};

	window.ADvantage = {
		addEventListener: function (event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function (event, listener) {
			var handlers = listeners[event] || [];
			if (handlers.indexOf(listener) >= 0) {
				handlers.splice(handlers.indexOf(listener), 1);
			}
		},
		open: function (url, width, height) {
			if (width === undefined || height === undefined) {
				bridge.adopen(url);
			} else {
				bridge.adopen(url, width, height);
			}
		},
		close: function () { bridge.adclose(); },
		openBrowser: function (url) { bridge.adopenbrowser(url); },
		openStore: function (appId) { bridge.adappstore(appId); },
		openMaps: function (latOrAddress, lng) { bridge.admaps(latOrAddress, lng); },
		addCalendar: function (title, start, occurrence, end, reminder, location, timezone) {
			bridge.adaddcalendar(title, start, occurrence, end, reminder, location, timezone);
		},
		addContact: function (firstname, lastname, company, phone, email) {
			bridge.adaddcontact(firstname, lastname, company, phone, email);
		},
		sendSms: function (phone, text) { bridge.adsms(phone, text); },
		playVideo: function (url) { command('adopenvideo', {url: url}); },
		storePicture: function (url) { command('adstorepicture', {url: url}); },
		resize: function (width, height) { command('adresize', {width: width, height: height}); },
		useCustomClose: function () { command('usecustomclose'); },
		getVersion: function (onSuccess) { bridge.JSBridge_getVersion(callback(onSuccess)); },
		getConnection: function (onSuccess) { bridge.JSBridge_getConnection(callback(onSuccess)); },
		getRotation: function (onSuccess) { bridge.JSBridge_getRotation(callback(onSuccess)); },
		getWebViewDimension: function (onSuccess) { bridge.JSBridge_getWebViewDimension(callback(onSuccess)); },
		getMaxWebViewDimension: function (onSuccess) { command('getMaxWebviewDimension', {onSuccess: callback(onSuccess)}); },
		getSupportedFeatures: function (onSuccess) { command('getSupportedFeatures', {onSuccess: callback(onSuccess)}); },
		getBatteryInfo: function (onSuccess, onError) {
			command('getBatteryInfo', {onSuccess: callback(onSuccess), onError: callback(onError)});
		},
		getAcceleration: function (onSuccess, onError, o) { bridge.JSBridge_getAcceleration(callback(onSuccess), callback(onError), options(o)); },
		stopAcceleration: function () { bridge.JSBridge_stopAcceleration(); },
		getGyroscope: function (onSuccess, onError, o) { bridge.JSBridge_getGyro(callback(onSuccess), callback(onError), options(o)); },
		stopGyroscope: function () { bridge.JSBridge_stopGyro(); },
		getCompass: function (onSuccess, onError, o) { bridge.JSBridge_getCompass(callback(onSuccess), callback(onError), options(o)); },
		stopCompass: function () { bridge.JSBridge_stopCompass(); },
		getGeoLocation: function (onSuccess, onError, o) { bridge.JSBridge_getGeoLocation(callback(onSuccess), callback(onError), options(o)); },
		stopGeoLocation: function () { bridge.JSBridge_stopGeoLocation(); },
		getLight: function (onSuccess, onError, o) { bridge.JSBridge_getLightSensor(callback(onSuccess), callback(onError), options(o)); },
		stopLight: function () { bridge.JSBridge_stopLightSensor(); },
		getPressure: function (onSuccess, onError, o) { bridge.JSBridge_getPressureSensor(callback(onSuccess), callback(onError), options(o)); },
		stopPressure: function () { bridge.JSBridge_stopPressureSensor(); },
		getProximity: function (onSuccess, onError, o) { bridge.JSBridge_getProximitySensor(callback(onSuccess), callback(onError), options(o)); },
		stopProximity: function () { bridge.JSBridge_stopProximitySensor(); },
		getPedometer: function (onSuccess, onError) { bridge.JSBridge_getPedometerSensor(callback(onSuccess), callback(onError)); },
		stopPedometer: function () { bridge.JSBridge_stopPedometer(); },
		getTemperature: function (onSuccess, onError) { command('getTemperature', {onSuccess: callback(onSuccess), onError: callback(onError)}); },
		stopTemperature: function () { command('stopTemperature'); },
		getHumidity: function (onSuccess, onError) { command('getHumidity', {onSuccess: callback(onSuccess), onError: callback(onError)}); },
		stopHumidity: function () { command('stopHumidity'); },
		activateParallax: function () { command('activateParallax'); },
		deactivateParallax: function () { command('deactivateParallax'); },
		setAdHeight: function (height) { command('setAdHeight', {height: height}); },
		// the plug-in URL-decodes the statement once more after the URL's own decoding
		broadcast: function (statement) { command('broadcast', {statement: encodeURIComponent(statement)}); }
	};
})();
