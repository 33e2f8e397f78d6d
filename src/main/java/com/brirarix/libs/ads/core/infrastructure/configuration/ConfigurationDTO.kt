package com.brirarix.libs.ads.core.infrastructure.configuration
