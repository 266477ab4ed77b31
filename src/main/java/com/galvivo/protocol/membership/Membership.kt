package com.galvivo.protocol.membership

import com.galvivo.core.Response
import com.galvivo.protocol.authv4.AuthV4

/** Base of the membership server's requests: the same encrypted body and result fields as AuthV4. */
open class Membership : AuthV4() {
    open class MembershipResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
