package com.brirarix.libs.ads.adnets.applovin
