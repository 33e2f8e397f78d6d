package com.brirarix.libs.ads.adnets.vungle
