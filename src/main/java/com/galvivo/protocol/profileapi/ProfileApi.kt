package com.galvivo.protocol.profileapi

import com.galvivo.core.Response
import com.galvivo.protocol.authv4.AuthV4

/** Base of the profile server's requests: the same encrypted body and result fields as AuthV4. */
open class ProfileApi : AuthV4() {
    open class ProfileApiResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
