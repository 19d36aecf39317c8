/*
 * PLACEHOLDER until branch `cases` lands: case creation (CaseCreationActivity.kt) compiles there.
 * Only lets Home's "Create a Case" card start it on branch `home`. Delete this file when merging
 * `cases`.
 */
package com.adobe.ultimatesuccess.Activities

import androidx.activity.ComponentActivity

class CaseCreationActivity : ComponentActivity()
