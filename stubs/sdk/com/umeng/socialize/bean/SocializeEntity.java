// Stand-in for Umeng social (com.umeng.socialize.bean.SocializeEntity): the service a post went
// through.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
