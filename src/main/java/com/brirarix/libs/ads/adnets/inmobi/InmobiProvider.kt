package com.brirarix.libs.ads.adnets.inmobi
