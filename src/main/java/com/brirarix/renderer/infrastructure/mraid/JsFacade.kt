/*
 * Holds a script tag that defines a global mraid object for the ad page. Each of its methods
 * forwards to the native object named JsAdInterface, so className must stay equal to the name the
 * script calls.
 */
package com.brirarix.renderer.infrastructure.mraid

object JsFacade {
    const val className = "JsAdInterface"
    /**
     * Only one listener is kept per event name: addEventListener replaces any earlier one,
     * removeEventListener deletes by name and ignores cb, and call does nothing for a name with no
     * listener. getMaxSize reports the same values as getScreenSize.
     */
    val facade =
        "<script>\n    var mraid = {\n          callbacks: {},\n          call: function(name, param){\n            console.log(\"CALL \" + name + \" \" + this.callbacks[name])\n            if(this.callbacks[name] !== undefined){\n              this.callbacks[name](param)\n            }\n          },\n          close: function(){\n            JsAdInterface.close();\n          },\n          open: function(link){\n            JsAdInterface.open(link);\n          },\n          expand: function(){\n            JsAdInterface.expand();\n          },\n          addEventListener: function(name, cb){\n            console.log(\"LISTEN \" + name + \" \" + cb)\n            this.callbacks[name] = cb // TODO: Adding a listener should overwrite the previous listener? \n          },\n          removeEventListener: function(name, cb){\n            console.log(\"DELETED CALL \" + name)\n            delete this.callbacks[name]\n          },\n          getState: function(){\n            const state = JsAdInterface.getState()\n            console.log(\"STATE \" + state)\n            return state\n          },\n          getVersion: function(){\n            return JsAdInterface.getVersion()\n          },\n          useCustomClose: function(value){\n            JsAdInterface.useCustomClose(value)\n          },\n          getScreenSize: function() {\n            return { width: JsAdInterface.getScreenWidth(), height: JsAdInterface.getScreenHeight() }\n          },\n          getMaxSize: function() {\n            return { width: JsAdInterface.getScreenWidth(), height: JsAdInterface.getScreenHeight() }\n          },\n    }\n</script>"
}
